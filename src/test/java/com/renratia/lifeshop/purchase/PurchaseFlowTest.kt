/*
 * Drives the shop's purchase paths end to end under Robolectric, clicking the shop's views and
 * calling the native bridge, then checking both the screen and the messages Unity receives.
 * ShopTestSupport gives each test a fresh game activity and fresh singletons in setUp, and
 * tearDown destroys the shops that were opened. Everything printed to System.out lands in
 * unityOut, so checks on Unity messages are substring checks on that text. openDetails is the
 * shared entry: it opens the shop in MOCK mode or reuses a given one, waits for the map and rows,
 * then posts a map click so the details fragment appears. Billing outcomes are arranged beforehand
 * through BillingClient's test setters, and sibling apps are installed through LifeTestSupport
 * before the shop reads them.
 */
package com.renratia.lifeshop.purchase

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.android.billingclient.api.BillingClient
import com.renratia.life.LifeTestSupport
import com.renratia.lifeshop.R
import com.renratia.lifeshop.ShopActivity
import com.renratia.lifeshop.ShopMode
import com.renratia.lifeshop.events.MapItemClickedEvent
import com.renratia.lifeshop.events.storeBus
import com.renratia.lifeshop.model.LocalDataManager
import com.renratia.lifeshop.model.PackType
import com.renratia.lifeshop.shop.ShopTestSupport
import com.renratia.lifeshop.ui.shop.ShopItemDetailsFragment
import com.renratia.lifeshop.unity.TocaLifeShopNativeBridge
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The purchase flows as Unity and a user drive them: buying a pack in the details screen (Google Play
 * stand-in, MOCK server), restoring earlier purchases on initialize, redeeming through a sibling app
 * and the update dialogs with the parental lock.
 */
@RunWith(RobolectricTestRunner::class)
class PurchaseFlowTest {

    /**
     * JUnit creates a new instance of the class for each test, so the captured output and the list
     * of opened shops start empty every time.
     */
    private val support = ShopTestSupport()
    private val unityOut get() = support.unityOut
    /**
     * These are getters rather than stored values because game is lateinit in the support and is
     * only assigned in setUp; reading it while the class is constructed would throw.
     */
    private val game get() = support.game

    @Before
    fun setUp() = support.setUp()

    @After
    fun tearDown() = support.tearDown()

    /**
     * No paid SKU is set after setUp's BillingClient.resetForTest, so the test expects the buy
     * attempt to end in the error container.
     */
    @Test
    fun unpaidPurchaseShowsTheError() {
        val shop = openDetails("pack.hospital")
        shop.findViewById<View>(R.id.detail_header_buy_button).performClick()
        // The safe call matters because the container may not be in the hierarchy yet; null is not
        // equal to VISIBLE, so polling continues.
        waitUntil("error shown") { shop.findViewById<View>(R.id.dialog_purchase_error_container)?.visibility == View.VISIBLE }
        assertEquals(View.GONE, shop.findViewById<View>(R.id.dialog_purchase_success_container).visibility)
        // The check covers all output captured since setUp, so an unlock message from any earlier
        // step would also fail it.
        assertFalse(unityOut.toString().contains("LifeShopMessageContentUnlocked"))
    }

    @Test
    fun paidPurchaseIsClaimedUnlockedAndUnityIsTold() {
        // The SKU is marked paid before the click, so the purchase started from the details screen
        // is expected to succeed.
        BillingClient.setPaidForTest("com.renratia.tocalifeworld.hospital")
        val shop = openDetails("pack.hospital")
        shop.findViewById<View>(R.id.detail_header_buy_button).performClick()
        waitUntil("success shown") { shop.findViewById<View>(R.id.dialog_purchase_success_container)?.visibility == View.VISIBLE }
        // The success dialog and the message to Unity are awaited separately, because the test
        // does not assume they arrive together.
        waitUntil("Unity told") { unityOut.toString().contains("UnitySendMessage TocaLifeShop.LifeShopMessageContentUnlocked(") }
        // The scenes persisted by LocalDataManager must include the scene carried by the MOCK
        // hospital pack.
        assertTrue(LocalDataManager.getInstance(game.application).getUnlockedScenes().scenes.contains("bogus.scene.1"))
        // OK closes the shop and Unity hears it.
        shop.findViewById<View>(R.id.dialog_purchase_success_button).performClick()
        // A close after this purchase reports true, while the offline and exit paths in the other
        // tests expect false.
        waitUntil("shop closed") { unityOut.toString().contains("TocaLifeShop.LifeShopMessageShopClosed(true)") }
    }

    @Test
    fun restoreClaimsOwnedPurchasesButSkipsRegisteredSkus() {
        val ldm = LocalDataManager.getInstance(game.application)
        // initializeShop takes no mode, so the environment is stored first.
        ldm.updateShopEnv(ShopMode.MOCK)
        // bopcity is already registered, so of the two owned SKUs only hospital should produce a
        // claim.
        ldm.storeRegisteredSkus(setOf("com.renratia.tocalifeworld.bopcity"))
        listOf("bopcity", "hospital").forEach { BillingClient.setOwnedForTest(game, "com.renratia.tocalifeworld.$it") }
        val claims = mutableListOf<String>()
        // The counter is registered before initializeShop, so no claim made during loading is
        // missed.
        val counter = ClaimCounter(claims)
        storeBus.register(counter)
        TocaLifeShopNativeBridge.initializeShop()
        waitUntil("shop loaded") { unityOut.toString().contains("TocaLifeShop.LifeShopMessageShopDidLoad(true)") }
        // It is unregistered as soon as loading finishes, so later events cannot change the count.
        storeBus.unregister(counter)
        assertTrue(unityOut.toString().contains("TocaLifeShop.LifeShopMessageContentUnlocked("))
        // The count is exactly one: hospital is claimed, and the already registered bopcity is
        // skipped.
        assertEquals(1, claims.size)
        // The claimed SKU joins the registered set, so it is skipped on a later restore as well.
        assertTrue(ldm.getRegisteredSkus().contains("com.renratia.tocalifeworld.hospital"))
    }

    @Test
    fun redeemContinuesOnTheSiblingAppsResult() {
        // Once this sibling app is installed, the airport pack is redeemable rather than
        // purchasable, so the buy button starts that app for a result.
        LifeTestSupport.installSibling(game.application, "com.renratia.tocavacation")
        val shop = openDetails("pack.airport")
        // The sibling app gives up: the purchase-error dialog, each time.
        repeat(2) {
            shop.findViewById<View>(R.id.detail_header_buy_button).performClick()
            val started = shadowOf(shop).nextStartedActivityForResult
            // The request code is what routes the result back to ShopActivity's redeem handling.
            assertEquals(ShopActivity.REDEEM_RESULT_CODE, started.requestCode)
            // A RESULT_CANCELED with no data intent counts as a failed redeem.
            shadowOf(shop).receiveResult(started.intent, Activity.RESULT_CANCELED, null)
            // The dialog card is added and removed rather than hidden, so presence is tested with
            // null checks.
            waitUntil("error dialog") { shop.findViewById<View>(R.id.life_dialog_card) != null }
            shop.findViewById<View>(R.id.life_dialog_button).performClick()
            waitUntil("error dialog closed") { shop.findViewById<View>(R.id.life_dialog_card) == null }
        }
        // It redeems: the packs are unlocked and the result dialog names the app.
        shop.findViewById<View>(R.id.detail_header_buy_button).performClick()
        // This test treats a result code of 200 with a status extra of ok as a successful redeem.
        shadowOf(shop).receiveResult(shadowOf(shop).nextStartedActivityForResult.intent, 200, Intent().putExtra("status", "ok"))
        waitUntil("redeem dialog") { shop.findViewById<TextView>(R.id.redeem_result_message) != null }
        assertTrue(shop.findViewById<TextView>(R.id.redeem_result_message).text.contains("Vacation"))
        // The state is compared by enum name against what LocalDataManager stored, not against
        // what the screen shows.
        assertTrue(LocalDataManager.getInstance(game.application).getLocalPacksData()!!.packs
            .first { it.packId == "pack.airport" }.state.name == "unlocked")
    }

    @Test
    fun updateDialogsAskTheParentalLockBeforeTheStore() {
        // An old build of the stable sibling is installed, which leaves stablegrounds in the
        // needsupdate state.
        LifeTestSupport.installSibling(game.application, "com.renratia.tocastable", old = true)
        // A pack for a newer game version tells to update the game.
        val shop = openDetails("pack.spaceport")
        shop.findViewById<View>(R.id.detail_header_buy_button).performClick()
        // For spaceport the buy click shows the update-world prompt, and its button must dismiss
        // it.
        shop.findViewById<View>(R.id.update_world_button).performClick()
        // The button is removed from the hierarchy at once, not merely hidden.
        assertNull(shop.findViewById<View>(R.id.update_world_button))
        // Posted work from the dismissal runs before close is pressed.
        idle()
        shop.findViewById<View>(R.id.close_button).performClick()
        waitUntil("details closed") { shop.supportFragmentManager.findFragmentByTag(ShopItemDetailsFragment.FRAGMENT_TAG) == null }

        // A pack owned through an app that needs an update: the store opens after the right answer.
        openDetails("pack.stablegrounds", shop)
        shop.findViewById<View>(R.id.detail_header_buy_button).performClick()
        // The started-activity queue is cleared so the check after the wrong answer sees only
        // activities started from here on.
        shadowOf(shop).clearNextStartedActivities()
        shop.findViewById<View>(R.id.update_standalone_button).performClick()
        answerParentalLock(shop, right = false)
        // A wrong answer must close the lock without starting any activity.
        assertNull(shadowOf(shop).nextStartedActivity)
        shop.findViewById<View>(R.id.update_standalone_button).performClick()
        answerParentalLock(shop, right = true)
        val store = shadowOf(shop).nextStartedActivity
        // The store is opened with a market URI for the sibling's package and is restricted to the
        // store app's package.
        assertEquals("market://details?id=com.renratia.tocastable", store.dataString)
        assertEquals("com.android.vending", store.`package`)
        shop.findViewById<View>(R.id.update_standalone_close).performClick()
        assertNull(shop.findViewById<View>(R.id.update_standalone_card))
    }

    /**
     * The two numbers in the question are read, and their product is the right answer. The method
     * clicks the first button whose text equals the product when right is true, or the first
     * button that differs when right is false. For example, with 3 and 4 the product is 12, so
     * right=true clicks the button reading 12. Destructuring needs at least two numbers in the
     * question, and any further numbers are ignored.
     */
    private fun answerParentalLock(shop: Activity, right: Boolean) {
        val (a, b) = Regex("\\d+").findAll(shop.findViewById<TextView>(R.id.parental_lock_question).text).map { it.value.toInt() }.toList()
        // The answers are found through the first answer's parent, so every sibling button is a
        // candidate whatever its id.
        val answers = (shop.findViewById<View>(R.id.parental_lock_answer_1).parent as ViewGroup)
        (0 until answers.childCount).map { answers.getChildAt(it) as Button }
            .first { (it.text.toString() == (a * b).toString()) == right }.performClick()
        // The lock must be gone after either answer.
        assertNull(shop.findViewById<View>(R.id.parental_lock_question))
    }

    /** Opens the shop as Unity does (MOCK) and a pack's details as a map price tag does. */
    private fun openDetails(packId: String, open: ShopActivity? = null): ShopActivity {
        // Reusing an open shop avoids a second openShop, which expects the game to have started a
        // new ShopActivity.
        val shop = open ?: support.openShop("MOCK").get()
        support.waitForMapAndRows(shop)
        // Posting on storeBus acts like a tap on a price tag without having to find the tag's
        // view.
        storeBus.post(MapItemClickedEvent(packId, PackType.pack, 10f, 10f))
        waitUntil("details shown") { shop.findViewById<View>(R.id.detail_header_buy_button) != null }
        // The extra half second lets work posted while the details appear run before the caller
        // clicks.
        idle()
        return shop
    }

    /**
     * Advances the main looper's clock by 500 ms and runs everything that falls due in that
     * window.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))

    /**
     * Polls for up to 20 seconds, idling the main looper between checks, and throws with the given
     * description on timeout.
     */
    private fun waitUntil(what: String, condition: () -> Boolean) = support.waitUntil(what, condition)

    /** Counts the content-unlock analytics events of claims made while restoring. */
    class ClaimCounter(private val claims: MutableList<String>) {
        // EventBus finds this method through the annotation, and it only receives events while the
        // object is registered on storeBus.
        @org.greenrobot.eventbus.Subscribe
        fun onAnalytics(event: com.renratia.lifeshop.events.AnalyticsEvent) {
            // Only events whose context property is redemption are counted; if props is null, the
            // event does not match.
            if (event.props?.get("context") == "redemption") claims.add(event.eventName)
        }
    }
}
