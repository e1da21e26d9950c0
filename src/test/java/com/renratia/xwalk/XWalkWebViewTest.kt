/*
 * Robolectric tests that open the Crosswalk web dialog through WebView.display, fire the
 * renderer's client callbacks and JavaScript interface by hand, and check the dialog fragment and
 * the messages sent toward Unity. Those messages are read back from System.out, which setUp
 * redirects into a buffer and tearDown restores. display shows a page, idles the main looper and
 * returns the XWalkView found as the first child of the fragment's FrameLayout.
 */
package com.renratia.xwalk

import android.app.Activity
import android.os.Looper
import android.widget.FrameLayout
import com.renratia.view.WebViewJavascriptInterface
import com.unity3d.player.UnityPlayer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.xwalk.core.XWalkView
import java.io.ByteArrayOutputStream
import java.io.PrintStream

/** The Crosswalk web dialog as Unity drives it: display, the page's events, close; callbacks reach Unity. */
@RunWith(RobolectricTestRunner::class)
class XWalkWebViewTest {
    private lateinit var activity: Activity
    private val stdout = System.out
    private val printed = ByteArrayOutputStream()

    @Before
    fun setUp() {
        System.setOut(PrintStream(printed, true))
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        UnityPlayer.currentActivity = activity
    }

    @After
    fun tearDown() {
        System.setOut(stdout)
    }

    /** What the UnityPlayer stand-in printed for each UnitySendMessage. */
    private fun unityMessages() = printed.toString().lines().filter { it.startsWith("UnitySendMessage ") }
        .map { it.removePrefix("UnitySendMessage ") }

    /**
     * The fragment is looked up by tag, and null means the dialog has been closed and removed.
     */
    private fun fragment() = activity.fragmentManager.findFragmentByTag("WebViewDialogFragment") as WebViewDialogFragment?

    /** Displays a page for Unity's GameObject "WebCallbacks" and returns the renderer view. */
    private fun display(forwardLinks: String): XWalkView {
        WebView("WebCallbacks", "OnAppear", "OnDisappear", "false", forwardLinks).display("https://127.0.0.1/news?x=1")
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(fragment()!!.dialog.isShowing)
        return (fragment()!!.view as FrameLayout).getChildAt(0) as XWalkView
    }

    @Test
    fun displayThenClose() {
        val web = WebView("WebCallbacks", "OnAppear", "OnDisappear", "false", "false")
        web.display("https://127.0.0.1/news?x=1")
        shadowOf(Looper.getMainLooper()).idle()
        val view = (fragment()!!.view as FrameLayout).getChildAt(0) as XWalkView
        // The loaded URL is expected to keep the given query and gain a lang parameter.
        assertTrue(shadowOf(view).lastLoadedUrl.startsWith("https://127.0.0.1/news?x=1&lang="))
        // The page-finished callback is fired through the recorded client, and the appear message
        // is expected only after it.
        shadowOf(view).webViewClient.onPageFinished(view, shadowOf(view).lastLoadedUrl)
        assertTrue(fragment()!!.dialog.isShowing)
        assertEquals(listOf("TocaGrowTool.OnAppear(appear)"), unityMessages())

        // Close is expected to post its work, so the fragment is gone and the disappear message is
        // sent only once the looper idles.
        web.close()
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(fragment())
        assertEquals("TocaGrowTool.OnDisappear(disappear)", unityMessages()[1])
    }

    @Test
    fun pageErrorLinkAndPageCloseEndTheDialog() {
        var view = display("false")
        // A load error followed by the page finishing is expected to end the dialog at once, with
        // no idle, and to send OnDisappear with an empty argument.
        shadowOf(view).webViewClient.onReceivedError(view, -2, "host lookup", "https://127.0.0.1/news")
        shadowOf(view).webViewClient.onPageFinished(view, shadowOf(view).lastLoadedUrl)
        assertNull(fragment())
        assertEquals("TocaGrowTool.OnDisappear()", unityMessages().last())

        view = display("true")
        // With link forwarding on, a custom-scheme link closes the dialog and passes the URL to
        // Unity.
        shadowOf(view).webViewClient.shouldOverrideUrlLoading(view, "renratia://farm")
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(fragment())
        assertTrue(unityMessages().contains("TocaGrowTool.OnWebViewCustomLink(renratia://farm)"))

        view = display("false")
        (shadowOf(view).getJavascriptInterface("TocaGrowTool") as WebViewJavascriptInterface).handleAction("{\"action\":\"closeAction\"}")
        // A closeAction sent through the page's JavaScript interface also closes the dialog.
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(fragment())
    }
}
