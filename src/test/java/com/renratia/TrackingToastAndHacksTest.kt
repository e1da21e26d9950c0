/*
 * Checks the analytics wrapper, session tracking, the singleton toast, the JavaScript interface
 * given to web pages and two workaround helpers, each against a set-up RenraTiaGameActivity. Debug
 * logging is switched on for every test and off afterwards. Many assertions read Robolectric's
 * captured log lines by tag, while Adjust calls are read from captured standard output instead.
 * Toast timing is driven by advancing the main looper's virtual clock, and the toast test lets its
 * last toast finish so the shared instance is idle for the next test.
 */
package com.renratia

import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.renratia.activity.RenraTiaGameActivity
import com.renratia.activity.TocaSettingsActivity
import com.renratia.plugin.Mixpanel
import com.renratia.tracking.AnalyticsSessionTracker
import com.renratia.utils.TerriblyHackyFixes
import com.renratia.utils.ViewUtil
import com.renratia.view.TocaToast
import com.renratia.view.WebViewJavascriptInterface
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowLog
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.util.concurrent.TimeUnit

/** The analytics plugin, session tracking, the toast, the web page's JavaScript bridge and the hacks. */
@RunWith(RobolectricTestRunner::class)
class TrackingToastAndHacksTest {
    private lateinit var controller: ActivityController<RenraTiaGameActivity>
    private lateinit var activity: RenraTiaGameActivity
    /**
     * Adjust calls show up as printed lines, so standard output is captured here and restored in
     * tearDown.
     */
    private val out = ByteArrayOutputStream()
    private val stdout = System.out

    @Before
    fun setUp() {
        System.setOut(PrintStream(out, true))
        controller = Robolectric.buildActivity(RenraTiaGameActivity::class.java).setup()
        activity = controller.get()
        // Turns on the debug output that the Mixpanel and session-tracker assertions search.
        Logging.enableDebugging()
    }

    @After
    fun tearDown() {
        // Turned off again so that debug output doesn't carry into other test classes.
        Logging.disableDebugging()
        controller.pause().stop().destroy()
        System.setOut(stdout)
    }

    /**
     * All messages logged under one tag, joined by newlines, for substring checks.
     */
    private fun logged(tag: String) = ShadowLog.getLogsForTag(tag).joinToString("\n") { it.msg }

    @Test
    fun mixpanelAndAdjustCallsAndSessionTracking() {
        Mixpanel.initializeMixPanelWithToken(activity, "test-token")
        Mixpanel.setDistinctID("child-1")
        assertEquals("child-1", Mixpanel.getDistinctID())
        // A valid properties string is expected in the log together with the event name, exactly
        // as it was passed.
        Mixpanel.trackEventWithProperties("Scene Opened", """{"scene":"farm"}""")
        // Malformed properties are expected to log a JSONException, and the test goes on.
        Mixpanel.trackEventWithProperties("Broken", "{not json")
        assertTrue(logged("Mixpanel").contains("Track Event - Event='Scene Opened' Properties='{\"scene\":\"farm\"}"))
        assertTrue(ShadowLog.getLogsForTag("Mixpanel").any { it.throwable is org.json.JSONException })

        // A purchase of 1.99 EUR with token abc123 is expected as one printed Adjust call.
        Mixpanel.trackAdjustPurchaseEvent("abc123", 1.99, "EUR")
        assertTrue(out.toString().contains("Adjust.trackEvent(abc123, 1.99 EUR)"))

        AnalyticsSessionTracker.init(activity)
        // One full start-to-destroy cycle of another activity is expected to make the tracker log
        // "App started" and track "App Closed".
        Robolectric.buildActivity(TocaSettingsActivity::class.java).setup().pause().stop().destroy()
        assertTrue(logged("AnalyticsSessionTracker").contains("App started"))
        assertTrue(logged("Mixpanel").contains("Track Event - Event='App Closed'"))
    }

    @Test
    fun toastShowsMessageAndIconThenGoes() {
        TocaToast.getInstance().toastMessage(activity, "Saved", TocaToast.ToastIcon.OK, 0)
        // Half a second of virtual time lets the first toast appear.
        shadowOf(Looper.getMainLooper()).idleFor(500, TimeUnit.MILLISECONDS)
        assertEquals("Saved", activity.findViewById<TextView>(R.id.toca_toast_message).text.toString())
        // A second toast while the first is showing replaces its text. With icon NONE, the icon
        // view is hidden.
        TocaToast.getInstance().toastMessage(activity, "Plain", TocaToast.ToastIcon.NONE, 0)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Plain", activity.findViewById<TextView>(R.id.toca_toast_message).text.toString())
        assertEquals(View.GONE, activity.findViewById<ImageView>(R.id.toca_toast_icon).visibility)
        // Three more seconds take the toast off the screen entirely, so its views are gone.
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS)
        assertNull(activity.findViewById<View>(R.id.toca_toast_message))

        // A toast asked for while the last one fades out takes its place.
        TocaToast.getInstance().toastMessage(activity, "First", TocaToast.ToastIcon.OK, 0)
        // Posted 2150 ms after the first toast. The clock then runs 2600 ms, so the second request
        // lands during the first toast's fade and has 450 ms to show.
        Handler(Looper.getMainLooper()).postDelayed({ TocaToast.getInstance().toastMessage(activity, "Second", TocaToast.ToastIcon.OK, 0) }, 2150)
        shadowOf(Looper.getMainLooper()).idleFor(2600, TimeUnit.MILLISECONDS)
        assertEquals("Second", activity.findViewById<TextView>(R.id.toca_toast_message).text.toString())
        // The toast is a singleton: let this one go, so that no later test's toast updates it.
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS)
    }

    @Test
    fun javascriptActionsTrackSaveAndOpenLinks() {
        // Drains the activities started at launch, so nextStartedActivity later returns only those
        // started by the link actions.
        while (shadowOf(activity).nextStartedActivity != null) continue
        var closed = 0
        // The lambda runs on closeAction, so counting its calls shows that close was requested
        // exactly once.
        val js = WebViewJavascriptInterface { closed++ }
        assertEquals("true", js.isNativeAvailable())
        // The save_to_preferences object from each action is merged into one stored object,
        // whatever the action type.
        js.handleAction("""{"action":"eventAction","analytics":{"event_name":"Tapped"},"save_to_preferences":{"seen":1}}""")
        js.handleAction("""{"action":"videoAction","save_to_preferences":{"level":2}}""")
        assertEquals("""{"seen":1,"level":2}""", js.getPreferences())
        // Unparseable input must not throw; the test goes on to the next action.
        js.handleAction("{broken")
        js.handleAction("""{"action":"linkAction","web_url":"https://example.com/more"}""")
        assertEquals("https://example.com/more", shadowOf(activity).nextStartedActivity.dataString)
        // A store action is expected to open store_url and to track its analytics event exactly
        // once.
        js.handleAction("""{"action":"storeAction","store_url":"market://details?id=com.example","analytics":{"event_name":"Store"}}""")
        assertEquals("market://details?id=com.example", shadowOf(activity).nextStartedActivity.dataString)
        assertEquals(1, ShadowLog.getLogsForTag("Mixpanel").count { it.msg.contains("Event='Store'") })
        js.handleAction("""{"action":"closeAction"}""")
        assertEquals(1, closed)
        // From here on, starting an activity for an intent that nothing handles would throw, so a
        // malformed intent would fail the test.
        shadowOf(activity.application).checkActivities(true)
        // A link action with no web_url is expected to start nothing.
        js.handleAction("""{"action":"linkAction"}""")
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun hackyFixesAddTheOverlayPixelAndFindTheObb() {
        // The helper is expected to add an ImageView with alpha 0.1 as the root's last child.
        TerriblyHackyFixes.viewOverlayAlphaBug(activity)
        val root = ViewUtil.getRootContainer(activity)
        val pixel = root.getChildAt(root.childCount - 1) as ImageView
        assertEquals(0.1f, pixel.alpha, 0.001f)

        // With storage mounted and no file written yet, the lookup is expected to return an empty
        // string.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        assertEquals("", TerriblyHackyFixes.findThalesExpansionFile(activity))
        // Once a file exists at this path under the app's external files directory, its canonical
        // path is expected.
        val obb = File(activity.getExternalFilesDir(null), "Android/obb/main.1.com.renratia.obb")
        obb.parentFile!!.mkdirs()
        obb.writeText("zip")
        assertEquals(obb.canonicalPath, TerriblyHackyFixes.findThalesExpansionFile(activity))
    }
}
