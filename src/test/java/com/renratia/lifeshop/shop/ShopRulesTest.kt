package com.renratia.lifeshop.shop

import android.app.Application
import com.renratia.life.LifeTestSupport
import com.renratia.lifeshop.ShopMode
import com.renratia.lifeshop.events.storeBus
import com.renratia.lifeshop.model.IAPState
import com.renratia.lifeshop.model.InfoLabelViewModel
import com.renratia.lifeshop.model.LifeShopServerContent
import com.renratia.lifeshop.model.LocalDataManager
import com.renratia.lifeshop.model.MockLifeService
import com.renratia.lifeshop.model.Success
import com.renratia.lifeshop.unity.getLifePrefs
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The rules the shop's screens rest on: pack states, from the server and the installed standalone
 * apps, and prices (ShopManager.getShopContent), when a return from the background refreshes
 * (shouldShopUpdate), LocalDataManager's content cache and unseen content.
 */
@RunWith(RobolectricTestRunner::class)
class ShopRulesTest {
    private val support = ShopTestSupport()
    /**
     * A getter, because support.game is set only in setUp.
     */
    private val app: Application get() = support.game.application
    private val local get() = LocalDataManager.getInstance(app)
    private val shopManager get() = ShopManager.getInstance(app)

    @Before
    fun setUp() {
        support.setUp()
        // Every test here reads the MOCK content, so the environment is set after support.setUp
        // has made the game.
        local.updateShopEnv(ShopMode.MOCK)
    }

    @After
    fun tearDown() = support.tearDown()

    /**
     * The cast throws if the mock service returns anything but Success.
     */
    private fun mockContent() = support.onMain { (MockLifeService(app).getStoreContent(1) as Success).data }

    @Test
    fun statesAndPricesOfTheShopContent() {
        // This is recomputed on each call, because apps installed in between change the states.
        fun packs() = support.onMain { shopManager.getShopContent(true, false, null) }.packs.associateBy { it.packId }
        // A standalone app's pack is locked while that app is not installed.
        assertEquals(IAPState.locked to "$2.99", packs().getValue("pack.airport").let { it.state to it.formattedPrice })
        // Installed, it is redeemable, or needs an update when the app is a version without the provider.
        LifeTestSupport.installSibling(app, "com.renratia.tocavacation")
        // With old = true the app is a version without the provider, so pack.stablegrounds needs
        // an update.
        LifeTestSupport.installSibling(app, "com.renratia.tocastable", old = true)
        val packs = packs()
        // Locked packs and packs for a newer game version show the store's price; others none.
        assertEquals(IAPState.locked to "$3.99", packs.getValue("pack.hospital").let { it.state to it.formattedPrice })
        assertEquals(IAPState.incompatible to "$4.99", packs.getValue("pack.spaceport").let { it.state to it.formattedPrice })
        listOf("pack.cafe" to IAPState.unlocked, "pack.airport" to IAPState.redeemable, "pack.stablegrounds" to IAPState.needsupdate)
            .forEach { (id, state) -> assertEquals(state to "", packs.getValue(id).let { it.state to it.formattedPrice }) }
        // A multipack counts its children's districts (one per pack), locations and characters.
        assertEquals(InfoLabelViewModel(3, 2, 12), packs.getValue("pack.bopcity").infoModel)
        // getShopContent also stores what it built locally.
        assertNotNull(local.getLocalPacksData())

        // Without any price from the store nothing is shown.
        val unsold = mockContent().let { c -> c.copy(packs = c.packs.map { it.copy(sku = "x." + it.sku, baselineSku = "x." + it.sku) }) }
        // Packs with no store price are dropped, which here leaves none.
        assertTrue(support.onMain { shopManager.getShopContent(true, false, unsold) }.packs.isEmpty())
    }

    @Test
    fun shopUpdatesOnlyWhenAPacksStateChanged() {
        val listener = ShopScreensTest.UpdateListener()
        storeBus.register(listener)
        try {
            // The stored states match the current ones, so no update is posted.
            local.setLocalPacksData(mockContent())
            support.onMain { shopManager.shouldShopUpdate() }
            assertEquals(0, listener.updates)

            // Cafe is stored as locked while it is currently unlocked, so one update is posted and
            // the stored state is overwritten with the current one.
            val changed = mockContent().apply { packs.first { it.packId == "pack.cafe" }.state = IAPState.locked }
            local.setLocalPacksData(changed)
            support.onMain { shopManager.shouldShopUpdate() }
            assertEquals(1, listener.updates)
            assertEquals(IAPState.unlocked, local.getLocalPacksData()!!.packs.first { it.packId == "pack.cafe" }.state)

            // A pack stored as needing an update changes once its standalone app has the provider.
            LifeTestSupport.installSibling(app, "com.renratia.tocastable")
            // The provider is now present, so the stored needsupdate differs from the current
            // state and a second update is posted.
            local.setLocalPacksData(mockContent().apply { packs.first { it.packId == "pack.stablegrounds" }.state = IAPState.needsupdate })
            support.onMain { shopManager.shouldShopUpdate() }
            assertEquals(2, listener.updates)
        } finally {
            // The bus is shared, so a failed assertion must not leave the listener registered for
            // later tests.
            storeBus.unregister(listener)
        }
    }

    @Test
    fun contentCacheExpires() {
        local.setLocalPacksData(mockContent())
        assertNotNull(local.getLocalPacksData())
        // The cached JSON's "date" is set to a long-past value so that the entry reads as expired.
        val stale = getLifePrefs(app).getString("com.renratia.LifePacksKey", "")!!
            .replace(Regex("\"date\":\"[^\"]*\""), "\"date\":\"2020-01-01--10:00:00\"")
        getLifePrefs(app).edit().putString("com.renratia.LifePacksKey", stale).commit()
        // ignoreExpiry still returns stale content; the default call does not.
        assertNotNull(local.getLocalPacksData(ignoreExpiry = true))
        assertNull(local.getLocalPacksData())
    }

    @Test
    fun unseenContentUntilTheShopIsOpened() {
        local.setLocalPacksData(mockContent())
        local.evaluateUnseenShopContent()
        assertTrue(local.hasUnseenContent())
        // A reset marks the current packs as seen.
        local.resetUnseenShopContent()
        local.evaluateUnseenShopContent()
        assertFalse(local.hasUnseenContent())

        val content = mockContent()
        // A pack with a new id is unseen even after the reset.
        val newPack = content.packs.first().copy(packId = "pack.new")
        local.setLocalPacksData(LifeShopServerContent(content.map, content.packs + newPack, content.categories))
        local.evaluateUnseenShopContent()
        assertTrue(local.hasUnseenContent())
    }
}
