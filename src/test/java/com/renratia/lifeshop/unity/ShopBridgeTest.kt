/*
 * Calls TocaLifeShopNativeBridge the way Unity does and checks the shop's state along with the
 * text Unity receives, read from the output ShopTestSupport captures. Opening goes through
 * support.openShop, which builds ShopActivity from the intent the bridge started, so the mode
 * string decides the stored environment. The PRODUCTION and register tests start LifeServerStandIn
 * first, and the support's tearDown stops it. Initialize and register are checked only through
 * their results: the messages printed and a stored preference flag.
 */
package com.renratia.lifeshop.unity

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.renratia.lifeserver.LifeServerStandIn
import com.renratia.lifeshop.R
import com.renratia.lifeshop.ShopMode
import com.renratia.lifeshop.model.LocalDataManager
import com.renratia.lifeshop.shop.ShopTestSupport
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The shop's bridge as Unity calls it: open the shop in a mode, close it, initialize,
 * register; and what Unity hears back on "TocaLifeShop".
 */
@RunWith(RobolectricTestRunner::class)
class ShopBridgeTest {
    private val support = ShopTestSupport()

    @Before
    fun setUp() = support.setUp()

    @After
    fun tearDown() = support.tearDown()

    @Test
    fun openInMockShowsMapAndRowsAndExitTellsUnity() {
        // Farm Valley names the starting map, and the check below expects the map to start at
        // adapter position 1.
        val shop = support.openShop("MOCK", "Farm Valley").get()
        assertEquals(ShopMode.MOCK, LocalDataManager.getInstance(shop.application).currentShopEnv())
        support.waitForMapAndRows(shop)
        val rows = shop.findViewById<ViewGroup>(R.id.shop_container)
        // MOCK content produces two rows, and the second row holds five items.
        assertEquals(2, rows.childCount)
        assertEquals(5, rows.getChildAt(1).findViewById<RecyclerView>(R.id.shop_category_list).adapter!!.itemCount)
        // The map starts on the map Unity named.
        assertEquals(1, shop.findViewById<RecyclerView>(R.id.shop_map).let { it.getChildAdapterPosition(it.getChildAt(0)) })

        // Exit reports false to Unity and then finishes the activity; neither happens immediately,
        // so both are awaited.
        shop.findViewById<View>(R.id.exit_button).performClick()
        support.waitUntil("Unity told") { support.unityOut.toString().contains("TocaLifeShop.LifeShopMessageShopClosed(false)") }
        support.waitUntil("shop finished") { shop.isFinishing }
    }

    @Test
    fun openInProductionShowsTheServersShop() {
        LifeServerStandIn.start()
        val shop = support.openShop("PRODUCTION").get()
        support.waitForMapAndRows(shop)
        val row = shop.findViewById<ViewGroup>(R.id.shop_container).getChildAt(0)
        // The server's content gives the first row three items, unlike MOCK content.
        assertEquals(3, row.findViewById<RecyclerView>(R.id.shop_category_list).adapter!!.itemCount)
        assertEquals(ShopMode.PRODUCTION, LocalDataManager.getInstance(shop.application).currentShopEnv())
    }

    @Test
    fun initializeLoadsTheShopAndTellsUnity() {
        // initializeShop takes no mode, so the environment is set in LocalDataManager first.
        LocalDataManager.getInstance(support.game.application).updateShopEnv(ShopMode.MOCK)
        assertTrue(TocaLifeShopNativeBridge.isShopConnected())
        TocaLifeShopNativeBridge.initializeShop()
        support.waitUntil("shop loaded") { support.unityOut.toString().contains("TocaLifeShop.LifeShopMessageShopDidLoad(true)") }
        val told = support.unityOut.toString()
        assertTrue(told.contains("TocaLifeShop.LifeShopMessageHasUnseenContentChanged(true)"))
        // The unlocked scenes are sent as JSON, and only the start of that payload is matched.
        assertTrue(told.contains("TocaLifeShop.LifeShopMessageContentUnlocked({\"scenes\":[\"bogus.scene.1\",\"bogus.scene.2\"]"))
        // The bridge's own flag must agree with the unseen-content message it sent.
        assertTrue(TocaLifeShopNativeBridge.hasUnseenContent())
    }

    @Test
    fun registerMakesAnAccountAndRegistersTheApp() {
        LifeServerStandIn.start()
        TocaLifeShopNativeBridge.register()
        // Registration finishes asynchronously, and the stored LIFE_SERVER_HAS_REGISTERED flag is
        // the signal that it has completed.
        support.waitUntil("registered") { getLifePrefs(support.game).getBoolean(LIFE_SERVER_HAS_REGISTERED, false) }
    }
}
