package com.renratia.lifeshop.shop

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.renratia.lifeserver.LifeServerStandIn
import com.renratia.lifeshop.R
import com.renratia.lifeshop.ShopActivity
import com.renratia.lifeshop.events.ShopShouldUpdate
import com.renratia.lifeshop.events.storeBus
import com.renratia.lifeshop.shop.views.MapPriceTagView
import com.renratia.lifeshop.ui.shop.ShopItemDetailsFragment
import org.greenrobot.eventbus.Subscribe
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Job 11, the shop's screens: details from a row and from the map, the version lock, the refresh
 * after a return from the background, the offline dialog.
 */
@RunWith(RobolectricTestRunner::class)
class ShopScreensTest {
    private val support = ShopTestSupport()

    @Before
    fun setUp() = support.setUp()

    @After
    fun tearDown() = support.tearDown()

    private fun openMockShop(): ShopActivity = support.openShop("MOCK").get().also { support.waitForMapAndRows(it) }

    private fun detailsTitle(shop: ShopActivity): String {
        support.waitUntil("details shown") { shop.supportFragmentManager.findFragmentByTag(ShopItemDetailsFragment.FRAGMENT_TAG)?.isResumed == true }
        return shop.findViewById<TextView>(R.id.detail_header_title).text.toString()
    }

    @Test
    fun rowItemOpensDetailsAndCloseReturns() {
        val shop = openMockShop()
        val row = shop.findViewById<ViewGroup>(R.id.shop_container).getChildAt(1).findViewById<RecyclerView>(R.id.shop_category_list)
        row.getChildAt(0).performClick()
        assertEquals("Hospital", detailsTitle(shop))
        shop.findViewById<View>(R.id.close_button).performClick()
        support.waitUntil("details closed") { shop.supportFragmentManager.findFragmentByTag(ShopItemDetailsFragment.FRAGMENT_TAG) == null }
        row.getChildAt(0).performClick()
        support.waitUntil("details shown again") { shop.findViewById<View>(R.id.detail_header_buy_button)?.isShown == true }
    }

    @Test
    fun mapPriceTagOpensDetails() {
        val shop = openMockShop()
        val map = shop.findViewById<RecyclerView>(R.id.shop_map)
        val locations = map.getChildAt(0).findViewById<ViewGroup>(R.id.map_item_locations)
        val tag = (0 until locations.childCount).map { locations.getChildAt(it) }.filterIsInstance<MapPriceTagView>().first()
        tag.imageView.performClick()
        // The map starts on its middle district, Farm Valley.
        assertEquals("Stable Grounds", detailsTitle(shop))
    }

    @Test
    fun versionLockKeepsTheLoadScreen() {
        LifeServerStandIn.start()
        shadowOf(support.game.packageManager).getInternalMutablePackageInfo(support.game.packageName).versionName = "0.9-beta"
        val shop = support.openShop("PRODUCTION").get()
        val checked = System.currentTimeMillis() + 3000
        support.waitUntil("version checked") { System.currentTimeMillis() > checked }
        assertNotNull(shop.supportFragmentManager.findFragmentByTag("LoadFragmentTag"))
        assertNull(shop.supportFragmentManager.findFragmentByTag(ShopFragment.FRAGMENT_TAG))
    }

    @Test
    fun rotationDuringTheVersionCheckStillOpensTheShop() {
        // Not yet visible, so the version check queued on the main looper has not run when it is recreated.
        val shop = Intent(support.game, ShopActivity::class.java).putExtra(ShopActivity.ARG_ENVIRONMENT, "MOCK")
        val controller = Robolectric.buildActivity(ShopActivity::class.java, shop).create().start().resume().recreate()
        support.waitForMapAndRows(controller.get())
        support.waitUntil("curtain lifted") { controller.get().findViewById<View>(R.id.shop_curtain).visibility == View.GONE }
        controller.pause().stop().destroy()
    }

    @Test
    fun returnFromBackgroundRefreshesTheShop() {
        val controller = support.openShop("MOCK")
        support.waitForMapAndRows(controller.get())
        val listener = UpdateListener()
        storeBus.register(listener)
        try {
            controller.pause().resume()
            support.waitUntil("shop refreshed") { listener.updates > 0 }
        } finally {
            storeBus.unregister(listener)
        }
    }

    @Test
    fun offlineShowsTheDialogAndClosingItClosesTheShop() {
        val connectivity = support.game.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(connectivity).setActiveNetworkInfo(null)
        val shop = support.openShop("MOCK").get()
        support.waitUntil("offline dialog") { shop.findViewById<View>(R.id.life_dialog_card) != null }
        shop.findViewById<View>(R.id.life_dialog_button).performClick()
        support.waitUntil("Unity told") { support.unityOut.toString().contains("TocaLifeShop.LifeShopMessageShopClosed(false)") }
    }

    class UpdateListener {
        var updates = 0

        @Subscribe
        fun onUpdate(event: ShopShouldUpdate) {
            updates++
        }
    }
}
