/*
 * Exercises the shop's screens under Robolectric: opening and closing details from a category row,
 * a map price tag and a direct fragment transaction, the dialog queue, the version gate in
 * PRODUCTION, recreation during startup, the refresh on resume and the offline dialog. Most tests
 * open the shop through ShopTestSupport in MOCK mode and wait for the map and category rows before
 * touching any view, because both fill in asynchronously. Completion is found by polling:
 * fragments by tag in the support fragment manager, views by presence or visibility, and Unity
 * messages by substring in the captured output. UpdateListener counts ShopShouldUpdate events on
 * storeBus and is also used by ShopRulesTest.
 */
package com.renratia.lifeshop.shop

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import com.renratia.lifeserver.LifeServerStandIn
import com.renratia.lifeshop.R
import com.renratia.lifeshop.ShopActivity
import com.renratia.lifeshop.events.MapItemClickedEvent
import com.renratia.lifeshop.events.ShopShouldUpdate
import com.renratia.lifeshop.events.storeBus
import com.renratia.lifeshop.model.IAPState
import com.renratia.lifeshop.model.PackType
import com.renratia.lifeshop.shop.dialogs.AnimationType
import com.renratia.lifeshop.shop.dialogs.DialogType
import com.renratia.lifeshop.shop.views.BuyButton
import com.renratia.lifeshop.shop.views.MapPriceLabel
import com.renratia.lifeshop.shop.views.MapPriceTagView
import com.renratia.lifeshop.shop.views.MapSignView
import com.renratia.lifeshop.ui.shop.ShopItemDetailsFragment
import com.renratia.lifeshop.ui.shop.transitions.ScaleTransition
import com.renratia.lifeshop.unity.TocaLifeShopNativeBridge
import org.greenrobot.eventbus.Subscribe
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The shop's screens: details from a row and from the map, the version lock, the refresh
 * after a return from the background, the offline dialog; the shop's views built in code.
 */
@RunWith(RobolectricTestRunner::class)
class ShopScreensTest {
    private val support = ShopTestSupport()

    @Before
    fun setUp() = support.setUp()

    @After
    fun tearDown() = support.tearDown()

    /**
     * Waiting for the map and rows is part of opening, so callers can look up row and map children
     * straight away.
     */
    private fun openMockShop(): ShopActivity = support.openShop("MOCK").get().also { support.waitForMapAndRows(it) }

    private fun detailsTitle(shop: ShopActivity): String {
        // The wait is for the details fragment to be resumed, not just added, so its header title
        // is bound before it is read.
        support.waitUntil("details shown") { shop.supportFragmentManager.findFragmentByTag(ShopItemDetailsFragment.FRAGMENT_TAG)?.isResumed == true }
        return shop.findViewById<TextView>(R.id.detail_header_title).text.toString()
    }

    @Test
    fun rowItemOpensDetailsAndCloseReturns() {
        val shop = openMockShop()
        // The test uses child 1 of shop_container; the title expected below shows that its first
        // item is the hospital pack.
        val row = shop.findViewById<ViewGroup>(R.id.shop_container).getChildAt(1).findViewById<RecyclerView>(R.id.shop_category_list)
        row.getChildAt(0).performClick()
        assertEquals("Hospital", detailsTitle(shop))
        shop.findViewById<View>(R.id.close_button).performClick()
        support.waitUntil("details closed") { shop.supportFragmentManager.findFragmentByTag(ShopItemDetailsFragment.FRAGMENT_TAG) == null }
        // Clicking the same item again after closing checks that the row still opens details once
        // the back stack has been popped.
        row.getChildAt(0).performClick()
        support.waitUntil("details shown again") { shop.findViewById<View>(R.id.detail_header_buy_button)?.isShown == true }
    }

    @Test
    fun mapPriceTagOpensDetails() {
        val shop = openMockShop()
        val map = shop.findViewById<RecyclerView>(R.id.shop_map)
        val locations = map.getChildAt(0).findViewById<ViewGroup>(R.id.map_item_locations)
        // filterIsInstance skips every location child that is not a price tag, and the first
        // remaining tag is used.
        val tag = (0 until locations.childCount).map { locations.getChildAt(it) }.filterIsInstance<MapPriceTagView>().first()
        tag.imageView.performClick()
        // The map starts on its middle district, Farm Valley.
        assertEquals("Stable Grounds", detailsTitle(shop))
    }

    @Test
    fun mapItemWithoutProductIdLeavesLaterClicksWorking() {
        val shop = openMockShop()
        val model = ViewModelProviders.of(shop).get(ShopViewModel::class.java)
        // The productId is blanked on the content the view model returns, so the hospital click
        // below goes to that pack; the cafe click posted right after must still open its details.
        support.onMain { model.getShopContent() }.packs.first { it.packId == "pack.hospital" }.productId = ""
        storeBus.post(MapItemClickedEvent("pack.hospital", PackType.pack, 10f, 10f))
        storeBus.post(MapItemClickedEvent("pack.cafe", PackType.pack, 10f, 10f))
        assertEquals("Robot Cafe", detailsTitle(shop))
    }

    @Test
    fun detailsWithoutTransitionCloseOnClose() {
        val shop = openMockShop()
        // The fragment is added by hand with a back-stack entry, so the close button must work
        // without the transition that a row or map click supplies.
        shop.supportFragmentManager.beginTransaction().add(R.id.container,
            ShopItemDetailsFragment.newInstance("com.renratia.tocalifeworld.hospital"), ShopItemDetailsFragment.FRAGMENT_TAG)
            .addToBackStack(null).commit()
        assertEquals("Hospital", detailsTitle(shop))
        shop.findViewById<View>(R.id.close_button).performClick()
        support.waitUntil("details closed") { shop.supportFragmentManager.findFragmentByTag(ShopItemDetailsFragment.FRAGMENT_TAG) == null }
    }

    @Test
    fun forcedDialogStaysUntilClosed() {
        val game = support.game
        // Only the middle request is forced; the last non-forced PURCHASE_ERROR must not replace
        // it, so the offline title is still expected.
        listOf(DialogType.PURCHASE_ERROR to false, DialogType.OFFLINE to true, DialogType.PURCHASE_ERROR to false)
            .forEach { (type, force) -> LifeDialogManager.getInstance().showDialog(game, type, AnimationType.NONE, force) }
        assertEquals(game.getString(R.string.life_dialog_offline_title), game.findViewById<TextView>(R.id.life_dialog_title).text.toString())
    }

    @Test
    fun viewsAndTransitionBuiltInCode() {
        val game = support.game
        // Measuring and laying out first gives draw real 40 by 20 bounds, matching the bitmap it
        // draws into.
        MapPriceLabel(game).apply { text = "$1"; measure(0, 0); layout(0, 0, 40, 20) }.draw(Canvas(Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888)))
        MapSignView(game)
        // Since locked is set last, the button is expected to be enabled.
        assertTrue(BuyButton(game).apply { setMode(IAPState.unlocked); setMode(IAPState.locked) }.isEnabled)

        // A host below the top of the screen; two changed views call createAnimator twice.
        val root = FrameLayout(game)
        // The 50 px top margin places the host below the root's top edge.
        val host = FrameLayout(game).also { root.addView(it, FrameLayout.LayoutParams(100, 100).apply { topMargin = 50 }) }
        root.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(150, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 100, 150)
        val transition = ScaleTransition(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888))
        // After two calls the host has one child, so the background view is added once and reused.
        repeat(2) { transition.createAnimator(root, null, null) }
        assertEquals(1, host.childCount)
        // The pivot is expected at 50,50, the middle of the 100 by 100 host, unaffected by its top
        // margin.
        assertEquals(50f to 50f, transition.bgView!!.let { it.pivotX to it.pivotY })
    }

    @Test
    fun versionLockKeepsTheLoadScreen() {
        LifeServerStandIn.start()
        // Gives the app a versionName that the PRODUCTION version check is expected to reject.
        shadowOf(support.game.packageManager).getInternalMutablePackageInfo(support.game.packageName).versionName = "0.9-beta"
        val shop = support.openShop("PRODUCTION").get()
        // A fixed three-second wait is used instead of a condition, because success here means
        // nothing changes.
        val checked = System.currentTimeMillis() + 3000
        support.waitUntil("version checked") { System.currentTimeMillis() > checked }
        // The load fragment is still present and the shop fragment has never been added.
        assertNotNull(shop.supportFragmentManager.findFragmentByTag("LoadFragmentTag"))
        assertNull(shop.supportFragmentManager.findFragmentByTag(ShopFragment.FRAGMENT_TAG))
    }

    @Test
    fun rotationDuringTheVersionCheckStillOpensTheShop() {
        // Not yet visible, so the version check queued on the main looper has not run when it is recreated.
        val shop = Intent(support.game, ShopActivity::class.java).putExtra(ShopActivity.ARG_ENVIRONMENT, "MOCK")
        TocaLifeShopNativeBridge.hasUnseenContent() // Unity's bridge is up, to pass on a close
        // The activity is built directly instead of through openShop, so no looper time passes
        // between resume and recreate.
        val controller = Robolectric.buildActivity(ShopActivity::class.java, shop).create().start().resume().recreate()
        support.waitForMapAndRows(controller.get())
        support.waitUntil("curtain lifted") { controller.get().findViewById<View>(R.id.shop_curtain).visibility == View.GONE }
        // No ShopClosed message may appear at all, because recreation must not be reported as the
        // shop closing.
        assertFalse(support.unityOut.toString().contains("ShopClosed"))
        // It is destroyed here because only shops opened through openShop are in the support's
        // list for tearDown.
        controller.pause().stop().destroy()
    }

    @Test
    fun returnFromBackgroundRefreshesTheShop() {
        val controller = support.openShop("MOCK")
        support.waitForMapAndRows(controller.get())
        val listener = UpdateListener()
        storeBus.register(listener)
        try {
            // A pause followed by a resume stands for the return from the background, and the shop
            // should post ShopShouldUpdate.
            controller.pause().resume()
            support.waitUntil("shop refreshed") { listener.updates > 0 }
        } finally {
            storeBus.unregister(listener)
        }
    }

    @Test
    fun offlineShowsTheDialogAndClosingItClosesTheShop() {
        val connectivity = support.game.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no active network set before the shop opens, the shop starts offline.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        val shop = support.openShop("MOCK").get()
        support.waitUntil("offline dialog") { shop.findViewById<View>(R.id.life_dialog_card) != null }
        shop.findViewById<View>(R.id.life_dialog_button).performClick()
        // Closing from the offline dialog reports false, the same as the exit button in
        // ShopBridgeTest.
        support.waitUntil("Unity told") { support.unityOut.toString().contains("TocaLifeShop.LifeShopMessageShopClosed(false)") }
    }

    /**
     * It is public and nested so ShopRulesTest can use it; updates is never reset, so each count
     * needs a fresh instance.
     */
    class UpdateListener {
        var updates = 0

        @Subscribe
        fun onUpdate(event: ShopShouldUpdate) {
            updates++
        }
    }
}
