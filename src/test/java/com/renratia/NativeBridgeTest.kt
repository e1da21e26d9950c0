/*
 * Drives NativeBridge the way Unity would, with a fully set-up RenraTiaGameActivity as host, and
 * checks the views it adds, the Unity messages it sends and the activities, files and broadcasts
 * it produces. Standard output is captured for each test, because the assertions read Unity
 * messages and player pause/resume calls as printed lines. Before each test the bridge's video and
 * web-view throttle timestamps are zeroed by reflection, and a test that opens a second video
 * resets them again itself. Asynchronous work is advanced by idling Robolectric's main looper,
 * either once or over a fixed span of virtual time for delays, media durations and animations.
 */
package com.renratia

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Looper
import android.view.Gravity
import android.view.TextureView
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.renratia.activity.RenraTiaGameActivity
import com.renratia.activity.TocaSettingsActivity
import com.renratia.extensions.supportsOrientation
import com.renratia.utils.ViewUtil
import com.renratia.video.VideoPlayerProperties
import com.unity3d.player.UnityPlayer
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.TimeUnit
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** Unity's calls into NativeBridge.INSTANCE, with the launcher activity as the host. */
@RunWith(RobolectricTestRunner::class)
class NativeBridgeTest {
    /**
     * Built fresh in setUp and taken through pause, stop and destroy in tearDown, so each test
     * gets its own host activity.
     */
    private lateinit var controller: ActivityController<RenraTiaGameActivity>
    private lateinit var activity: RenraTiaGameActivity
    /**
     * Collects everything printed during a test. setUp clears it after the activity starts, so
     * start-up output never counts toward the occurrence checks.
     */
    private val out = ByteArrayOutputStream()
    /**
     * The real stream, kept so tearDown can restore it. Without that, later test classes would
     * print into this buffer.
     */
    private val stdout = System.out

    @Before
    fun setUp() {
        // Autoflush is on, so each printed line reaches the buffer before an assertion reads it.
        System.setOut(PrintStream(out, true))
        controller = Robolectric.buildActivity(RenraTiaGameActivity::class.java).setup()
        activity = controller.get()
        // Calls in one test come faster than the bridge's throttles allow.
        for (name in listOf("lastVideoOpen", "lastWebOpen")) {
            // Zeroing the last-open times makes the next open look long overdue to the throttle.
            // The fields are looked up on NativeBridge's class, and the object itself is passed as
            // the receiver.
            NativeBridge::class.java.getDeclaredField(name).apply { isAccessible = true }.setLong(NativeBridge, 0L)
        }
        out.reset()
    }

    @After
    fun tearDown() {
        controller.pause().stop().destroy()
        System.setOut(stdout)
    }

    /**
     * Runs every task already due on the main looper without moving the clock. Delayed work needs
     * idleFor instead.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun printed() = out.toString()
    /**
     * The container where the bridge's tiles are looked for. found() searches the whole activity
     * and returns null once a view has been removed.
     */
    private fun root() = ViewUtil.getRootContainer(activity)
    private fun <T : View> found(id: Int): T? = activity.findViewById(id)

    @Test
    fun movieShowsPausesUnityAndClosesOnTapOrBack() {
        // Only the will-appear message and Unity's pause are checked here. The surface never
        // becomes available in this test, so no playback starts.
        NativeBridge.PlayMovieAsView("intro.mp4", 0f, 0f, 0f, 1f, 0f, 1, true, false, true)
        idle()
        assertTrue(printed().contains("UnitySendMessage TocaGrowTool.InvokeOnVideoWillAppear(ok)"))
        assertTrue(printed().contains("UnityPlayer.pause()"))
        // A single tap on the full-screen touch receiver is expected to remove the container,
        // report did-disappear and resume Unity.
        activity.findViewById<View>(R.id.video_texture_touchreceiver).performClick()
        assertNull(found<View>(R.id.video_texture_container))
        assertTrue(printed().contains("UnitySendMessage TocaGrowTool.InvokeOnVideoDidDisappear(ok)"))
        assertTrue(printed().contains("UnityPlayer.resume()"))

        // The first video set the throttle timestamp, so it is zeroed again; otherwise the second
        // call would be dropped.
        NativeBridge::class.java.getDeclaredField("lastVideoOpen").apply { isAccessible = true }.setLong(NativeBridge, 0L)
        // This call is expected to show the close button, and back then closes the video just as
        // the tap did.
        NativeBridge.PlayMovieWithProperties("/sdcard/clip.mp4", 1f, 1f, 1f, 1f, 0f, 2, true)
        idle()
        assertEquals(View.VISIBLE, found<View>(R.id.video_texture_close)!!.visibility)
        activity.onBackPressed()
        assertNull(found<View>(R.id.video_texture_container))
    }

    @Test
    fun movieIsThrottledAndMissingFileClosesIt() {
        // Two video calls in a row. Only the first gets past the throttle, which the count of
        // will-appear messages shows.
        NativeBridge.PlayMovieWithProperties("missing.mp4", 0f, 0f, 0f, 1f, 0f, 1)
        NativeBridge.PlayIntroMovie("/sdcard/other.mp4")
        idle()
        // Occurrences are counted by splitting: n matches give n + 1 parts, so one message gives a
        // size of 2 and a count of 1.
        assertEquals(1, printed().split("InvokeOnVideoWillAppear").size - 1)

        val surface = activity.findViewById<TextureView>(R.id.video_texture_surface)
        // Making the surface available starts loading the file. Because missing.mp4 can't be
        // opened, the view is expected to close and report did-disappear like a normal close.
        surface.surfaceTextureListener!!.onSurfaceTextureAvailable(SurfaceTexture(0), 100, 100)
        assertNull(found<View>(R.id.video_texture_container))
        assertTrue(printed().contains("InvokeOnVideoDidDisappear(ok)"))
        // Separately, aspectFit value 2 on the properties builder is expected to give ASPECT_FILL.
        assertEquals(VideoPlayerProperties.AspectRatio.ASPECT_FILL, VideoPlayerProperties.Builder("x").aspectFit(2).build().aspectRatio)
    }

    @Test
    fun introMovieOpensItsAbsoluteUriAndClosesWhenFinished() {
        // The shadow player only knows media registered here, keyed by data source, so the Uri
        // must match the one the bridge opens. The 1000 ms duration is what the later 2-second
        // idle runs past.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, Uri.parse("/sdcard/intro.mp4")), ShadowMediaPlayer.MediaInfo(1000, 0))
        var player: ShadowMediaPlayer? = null
        // Captures the shadow of the player the bridge creates, since the test has no other handle
        // on it.
        ShadowMediaPlayer.setCreateListener { _, shadow -> player = shadow }
        NativeBridge.PlayIntroMovie("/sdcard/intro.mp4")
        val surface = activity.findViewById<TextureView>(R.id.video_texture_surface)
        surface.surfaceTextureListener!!.onSurfaceTextureAvailable(SurfaceTexture(0), 100, 100)
        // The shadow player doesn't finish preparing on its own. Firing the prepared listener lets
        // the bridge start playback.
        player!!.invokePreparedListener()
        assertTrue(player!!.isReallyPlaying)
        // Two virtual seconds pass the 1000 ms duration, so the player completes and the view is
        // expected to close itself.
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS)
        assertNull(found<View>(R.id.video_texture_container))
        assertTrue(printed().contains("InvokeOnVideoDidDisappear(ok)"))
    }

    @Test
    fun movieWithControlsKeepsItsPlaceAfterAPauseAndClosesOnBack() {
        // A 10000 ms clip, long enough to still be playing across the pause and resume below.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, Uri.parse("/sdcard/long.mp4")), ShadowMediaPlayer.MediaInfo(10000, 0))
        var player: MediaPlayer? = null
        ShadowMediaPlayer.setCreateListener { mp, _ -> player = mp }
        NativeBridge.PlayMovieAsView("/sdcard/long.mp4", 0f, 0f, 0f, 1f, 0f, 1, false, false, false, true, true)
        val listener = activity.findViewById<TextureView>(R.id.video_texture_surface).surfaceTextureListener!!
        listener.onSurfaceTextureAvailable(SurfaceTexture(0), 100, 100)
        shadowOf(player).invokePreparedListener()
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS)
        // The activity is paused and resumed about 2 seconds into the 10-second clip.
        controller.pause().resume()
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS)
        // The surface size changes after the resume. A pendingSeek of -1 means the shadow player
        // has no seek still waiting at this point.
        listener.onSurfaceTextureSizeChanged(SurfaceTexture(0), 200, 100)
        assertEquals(-1, shadowOf(player).pendingSeek)
        // Back is expected to close this video too, while playback is still running.
        activity.onBackPressed()
        assertNull(found<View>(R.id.video_texture_container))
    }

    @Test
    fun movieCopiedFromADamagedExpansionFileLeavesNoPartOfIt() {
        // 200000 bytes of patterned data are written as the only entry, under assets/.
        val zip = ByteArrayOutputStream().also { bytes ->
            ZipOutputStream(bytes).use { it.putNextEntry(ZipEntry("assets/clip.mp4")); it.write(ByteArray(200000) { i -> (i * i % 251).toByte() }) }
        }.toByteArray()
        // The damage: the central directory gives the entry half of its compressed bytes.
        val buffer = ByteBuffer.wrap(zip).order(ByteOrder.LITTLE_ENDIAN)
        // With a single entry and no archive comment, the end-of-central-directory record is the
        // last 22 bytes, and its central-directory offset field starts 6 bytes before the end.
        // That offset points at the only central header, whose compressed-size field is at +20.
        val entry = buffer.getInt(zip.size - 6)
        buffer.putInt(entry + 20, buffer.getInt(entry + 20) / 2)
        // Written to the same expansion-file path that StartupTest uses, so clip.mp4 can only be
        // found inside this damaged zip.
        File(Environment.getExternalStorageDirectory(), "Android/obb/com.renratia/main.1.com.renratia.obb").apply { parentFile!!.mkdirs() }.writeBytes(zip)
        NativeBridge.PlayMovieAsView("clip.mp4", 0f, 0f, 0f, 1f, 0f, 1, true)
        // Making the surface available starts the copy from the zip. The truncated entry can't be
        // read in full, and the test expects no partly written copy to remain in filesDir.
        activity.findViewById<TextureView>(R.id.video_texture_surface).surfaceTextureListener!!.onSurfaceTextureAvailable(SurfaceTexture(0), 100, 100)
        assertFalse(File(activity.filesDir, "clip.mp4").exists())
    }

    @Test
    fun webViewLoadsCallsBackAndClosesFromJavascript() {
        // The second call comes within the web throttle and is dropped, so only the first page's
        // appear callback is sent.
        NativeBridge.OpenWebView("https://example.com/page", "OnPageShown", "OnPageGone", true, true, false)
        NativeBridge.OpenWebView("https://example.com/other", "OnOtherShown", "OnOtherGone", false, false, false)
        idle()
        assertTrue(printed().contains("UnitySendMessage TocaGrowTool.OnPageShown(ok)"))
        assertFalse(printed().contains("OnOtherShown"))
        val webView = activity.findViewById<WebView>(R.id.tocawebview_webview)
        // The page settings are expected to refuse mixed content outright.
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView.settings.mixedContentMode)
        val loaded = shadowOf(webView).lastLoadedUrl
        // The home-button parameter is expected ahead of lang. Only the prefix is compared, which
        // leaves the lang value open.
        assertTrue(loaded, loaded.startsWith("https://example.com/page?showHomeButton=true&lang="))

        // A non-http link goes through the client's override hook. With these flags, the test
        // expects it to be sent to Unity and the dialog to close.
        shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, "game://scene/farm")
        idle()
        assertTrue(printed().contains("UnitySendMessage TocaGrowTool.OnWebViewCustomLink(game://scene/farm)"))
        assertTrue(printed().contains("UnitySendMessage TocaGrowTool.OnPageGone(ok)"))
        assertNull(found<View>(R.id.tocawebview_webview))
        // Exactly one resume is expected: closing through the link must not resume Unity twice.
        assertEquals(1, printed().split("UnityPlayer.resume()").size - 1)
    }

    @Test
    fun webViewClosesWhenThePageItLoadedFails() {
        NativeBridge.OpenWebView("https://example.com/page", "OnPageShown", "OnPageGone", true, false, false)
        idle()
        val webView = activity.findViewById<WebView>(R.id.tocawebview_webview)
        @Suppress("DEPRECATION")
        shadowOf(webView).webViewClient.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "host lookup", shadowOf(webView).lastLoadedUrl)
        idle()
        assertNull(found<View>(R.id.tocawebview_webview))
        assertTrue(printed().contains("OnPageGone(ok)"))
        // Runs out the delayed work left after the close, before the activity is torn down.
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS)
    }

    @Test
    fun webViewWithoutInternetToastsAndReportsClosed() {
        // A null active network makes the device look offline to the connectivity check.
        shadowOf(activity.getSystemService(android.net.ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        // With these flags and no network, no web view should remain, a toast should explain why,
        // and Unity should still get its did-disappear callback.
        NativeBridge.OpenWebView("https://example.com", "OnPageShown", "OnPageGone", false, false, true)
        idle()
        assertNull(found<View>(R.id.tocawebview_webview))
        assertEquals("No internet connection", found<TextView>(R.id.toca_toast_message)!!.text.toString())
        assertTrue(printed().contains("OnPageGone(ok)"))
        // Lets the toast run out, so the singleton toast isn't still showing in a later test.
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS)
    }

    @Test
    fun showSettingsOpensTheSettingsScreen() {
        // Drains the activities started during setup, so the next one read is the one ShowSettings
        // starts.
        while (shadowOf(activity).nextStartedActivity != null) continue
        // The arguments are a settings JSON, then values the screen is expected to show (a
        // version, labels and an SDK level), then the parents' page URL.
        NativeBridge.ShowSettings("""{"music":true,"language":"sv"}""", "2.1", "live", "debug", "35", "https://example.com/parents")
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(TocaSettingsActivity::class.java.name, intent.component!!.className)

        // The settings screen is built from the same intent the bridge started.
        val settings = Robolectric.buildActivity(TocaSettingsActivity::class.java, intent).setup().get()
        val text = settings.findViewById<TextView>(R.id.toca_settings_text).text.toString()
        // Each JSON key is expected as a "key: value" line, and the SDK level as "SDK 35".
        for (part in listOf("music: true", "language: sv", "2.1", "SDK 35", "live", "debug")) assertTrue(text, text.contains(part))
        settings.findViewById<View>(R.id.toca_settings_parents).performClick()
        // The parents button is expected to open the given URL as the data of the started intent.
        assertEquals("https://example.com/parents", shadowOf(settings).nextStartedActivity.dataString)

        // The intent is reused with unparseable JSON and an empty URL. The text should then fall
        // back to starting with the version line, and the parents button should be hidden.
        intent.putExtra("com.renratia.settings.json", "not json").putExtra("parentsUrl", "")
        val plain = Robolectric.buildActivity(TocaSettingsActivity::class.java, intent).setup().get()
        assertTrue(plain.findViewById<TextView>(R.id.toca_settings_text).text.startsWith("Version 2.1"))
        assertEquals(View.GONE, plain.findViewById<View>(R.id.toca_settings_parents).visibility)
    }

    @Test
    fun tilesToggleAndTapsReachUnityWhileEnabled() {
        NativeBridge.ToggleSettings(true)
        NativeBridge.ToggleGrownups(true)
        idle()
        // The tiles are the root container's ImageView children. Two are expected, one for each
        // toggle.
        val tiles = (0 until root().childCount).map { root().getChildAt(it) }.filterIsInstance<ImageView>()
        assertEquals(2, tiles.size)
        // The tiles are told apart by layout gravity; the settings tile sits top-right.
        val settingsTile = tiles.first { (it.layoutParams as FrameLayout.LayoutParams).gravity == Gravity.TOP or Gravity.RIGHT }
        // Two taps produce one message: the test expects taps after the first to be ignored until
        // Unity calls ToggleGuiEnabled(true).
        settingsTile.performClick()
        settingsTile.performClick()
        assertEquals(1, printed().split("UnitySendMessage TocaGrowTool.OnSettingsTap").size - 1)
        NativeBridge.ToggleGuiEnabled(true)
        settingsTile.performClick()
        assertEquals(2, printed().split("OnSettingsTap").size - 1)

        NativeBridge.ToggleSettings(false)
        NativeBridge.ToggleGrownups(false)
        idle()
        // The earlier tile references are checked here, so the views must have been set GONE,
        // whether or not they are still attached.
        assertTrue(tiles.all { it.visibility == View.GONE })
    }

    @Test
    fun promoTileSlidesInFromItsImageAndOut() {
        // A real drawable from the project, passed as a file URI.
        val image = File("src/main/res/drawable/forgrownups.png").toURI().toString()
        NativeBridge.TogglePromo(true, image)
        var promo: ImageView? = null
        // The image arrives asynchronously, so this polls up to 200 times, 10 ms apart, idling the
        // looper each time, until the tile has its drawable.
        for (i in 0 until 200) {
            idle()
            promo = (0 until root().childCount).map { root().getChildAt(it) }.filterIsInstance<ImageView>().firstOrNull()
            if (promo?.drawable != null) break
            Thread.sleep(10)
        }
        // Three virtual seconds let the slide-in animation finish.
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS)
        assertTrue(promo!!.height > 0 && root().height > promo.height)
        // Once slid in, the tile's y is the root's height minus its own, so it rests on the bottom
        // edge. For example, a root of 800 and a tile of 100 put y at 700, within 1 pixel.
        assertEquals((root().height - promo.height).toFloat(), promo.y, 1f)
        promo.performClick()
        assertTrue(printed().contains("UnitySendMessage TocaGrowTool.OnPromoTap()"))

        NativeBridge.TogglePromo(false, "")
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS)
        // Once slid out, y equals the root's height, which puts the tile just below the visible
        // area.
        assertEquals(root().height.toFloat(), promo.y, 1f)
    }

    @Test
    fun plainLandscapeIsSupportedLandscape() {
        activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        // A fixed landscape request is expected to count as supporting the landscape
        // configuration.
        assertTrue(activity.supportsOrientation(Configuration.ORIENTATION_LANDSCAPE))
    }

    @Test
    fun savesImagesCopiesAssetsAndFollowsTheLifecycle() {
        assertEquals(Build.VERSION.SDK_INT, NativeBridge.GetSdkLevel())

        // Any bytes serve as the source image here.
        val shot = File(activity.cacheDir, "shot.png").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        NativeBridge.SaveImage(shot.path, "Farm", "photo")
        val album = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Farm")
        // single() also checks that exactly one file landed in the album folder.
        val saved = album.listFiles()!!.single()
        // The saved name is expected to be the given prefix and a space, then something else,
        // ending in .png.
        assertTrue(saved.name.startsWith("photo ") && saved.name.endsWith(".png"))
        // The media scanner is expected to be told about the saved file through a broadcast naming
        // its path.
        val scan = shadowOf(activity.application).broadcastIntents.single { it.action == Intent.ACTION_MEDIA_SCANNER_SCAN_FILE }
        assertEquals(saved.toURI().path, scan.data!!.path)
        // A source file that doesn't exist is expected to add nothing to the album.
        NativeBridge.SaveImage(File(activity.cacheDir, "none.png").path, "Farm", "photo")
        assertEquals(1, album.listFiles()!!.size)

        // remoteconfig.txt is a real asset, and the copy lands in filesDir under the same name.
        assertTrue(NativeBridge.CopyStreamingAssetToInternalStorage("remoteconfig.txt"))
        assertTrue(File(activity.filesDir, "remoteconfig.txt").exists())
        val dest = File(activity.filesDir, "configs/copy.txt")
        // The test never creates the configs folder, so the copy to an explicit path must create
        // it. The earlier copy is expected to stay in place.
        assertTrue(NativeBridge.CopyStreamingAssetToDestination("remoteconfig.txt", dest.path))
        assertEquals(activity.assets.open("remoteconfig.txt").reader().readText(), dest.readText())
        assertTrue(File(activity.filesDir, "remoteconfig.txt").exists())
        // A missing asset is expected to give false.
        assertFalse(NativeBridge.CopyStreamingAssetToInternalStorage("missing.ogg"))

        // Pausing is expected to unregister the bridge from the default EventBus. Resuming should
        // register it again and make this activity Unity's current one.
        controller.pause()
        assertFalse(EventBus.getDefault().isRegistered(NativeBridge))
        controller.resume()
        assertTrue(EventBus.getDefault().isRegistered(NativeBridge))
        assertEquals(activity, UnityPlayer.currentActivity)
    }
}
