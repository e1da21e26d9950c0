package com.renratia.lifeshop.shop

import com.renratia.lifeserver.LifeServerStandIn
import android.app.Activity
import android.os.Looper
import android.view.ViewGroup
import com.android.billingclient.api.BillingClient
import com.renratia.life.LifeTestSupport
import com.renratia.lifeshop.R
import com.renratia.lifeshop.ShopActivity
import com.renratia.lifeshop.unity.TocaLifeShopNativeBridge
import com.unity3d.player.UnityPlayer
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowMediaPlayer

/**
 * Test support for the shop's tests: a game activity as Unity's current activity, fresh singletons,
 * Unity's messages (printed by the UnityPlayer stand-in) caught, and the shop opened as Unity opens it.
 */
class ShopTestSupport {
    /**
     * Unity's messages are printed to stdout and end up here; tests search its text.
     */
    val unityOut = ByteArrayOutputStream()
    private val stdout = System.out
    lateinit var game: Activity

    fun setUp() {
        game = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The bridge starts the shop from Unity's current activity, so this must be set before any
        // bridge call.
        UnityPlayer.currentActivity = game
        LifeTestSupport.freshStart(game.application)
        BillingClient.resetForTest()
        LifeDialogManager.getInstance().clearDialog()
        // Every media source reports 1000 ms and no preparation delay, so sounds prepare without
        // real files.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        // Autoflush makes each message visible in unityOut at once.
        System.setOut(PrintStream(unityOut, true))
    }

    private val opened = mutableListOf<ActivityController<ShopActivity>>()

    /** Destroys the shops the test opened, as Android would, so no dialog outlives its test. */
    fun tearDown() {
        // runCatching keeps one shop that is already finished from failing teardown or skipping
        // the rest.
        opened.forEach { runCatching { it.pause().stop().destroy() } }
        LifeServerStandIn.stop()
        // stdout is restored last, so messages sent while shops are destroyed still go to the
        // buffer.
        System.setOut(stdout)
    }

    /** Unity's openShop; returns the started shop, created from the intent the game started. */
    fun openShop(mode: String, mapId: String = ""): ActivityController<ShopActivity> {
        TocaLifeShopNativeBridge.openShop(mode, mapId, "test")
        // The bridge starts the shop for a result from the game; this takes that request.
        val started = shadowOf(game).nextStartedActivityForResult
        check(started.requestCode == ShopActivity.REQUEST_CODE)
        return Robolectric.buildActivity(ShopActivity::class.java, started.intent).setup().also { opened += it }
    }

    fun waitForMapAndRows(shop: Activity) = waitUntil("map and rows shown") {
        (shop.findViewById<ViewGroup>(R.id.shop_map)?.childCount ?: 0) > 0 &&
            (shop.findViewById<ViewGroup>(R.id.shop_container)?.childCount ?: 0) > 0
    }

    fun <T> onMain(block: suspend () -> T): T {
        // On Robolectric the Main dispatcher runs on the main looper, which only advances while
        // waitUntil idles it.
        val result = GlobalScope.async(Dispatchers.Main) { block() }
        waitUntil("coroutine done") { result.isCompleted }
        // getCompleted rethrows the block's exception if the block failed.
        return result.getCompleted()
    }

    fun waitUntil(what: String, condition: () -> Boolean) {
        // After 20 s the test fails, naming what it waited for.
        val end = System.currentTimeMillis() + 20000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "Timed out waiting for: $what" }
            // Each pass runs 100 ms of looper time; the sleep gives background threads time to
            // progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(5)
        }
    }
}
