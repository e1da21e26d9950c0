/*
 * Runs the launcher activity through its start-up steps under Robolectric: the storage-permission
 * dialog, the licence step, the expansion-file step and finally the Unity view. A helper grants
 * permissions, mounts external storage and writes an expansion file before building the activity,
 * and it records each controller so tearDown ends them all. Each step shows up as the fragment in
 * the task container. Dialogs are read as the latest AlertDialog and driven by clicking their
 * buttons, with the main looper idled after each click so the next step runs.
 */
package com.renratia.activity

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Environment
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.renratia.NativeBridge
import com.renratia.R
import com.renratia.activity.tasks.ExpansionFragment
import com.renratia.activity.tasks.LicenseComplete
import com.renratia.activity.tasks.LicenseFragment
import com.unity3d.player.UnityPlayer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.io.File

/** The launcher activity's start-up steps, as a device runs them. */
@RunWith(RobolectricTestRunner::class)
class StartupTest {
    /**
     * Both storage permissions, in the order used for grants and for the request results below.
     */
    private val storage = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * grant=false leaves the permissions ungranted so the permission dialog appears; obb=false
     * leaves out the expansion file so the expansion step runs.
     */
    private fun start(grant: Boolean = true, obb: Boolean = true): ActivityController<RenraTiaGameActivity> {
        if (grant) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*storage)
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        if (obb) File(Environment.getExternalStorageDirectory(), "Android/obb/com.renratia/main.1.com.renratia.obb")
                .apply { parentFile!!.mkdirs() }.writeText("obb")
        // setup takes the activity to resumed, and idling then runs the work its first step
        // posted. started is a property initialised with the instance, so it already exists here
        // even though it is declared below.
        return Robolectric.buildActivity(RenraTiaGameActivity::class.java).setup().also { idle(); started += it }
    }

    private val started = mutableListOf<ActivityController<RenraTiaGameActivity>>()

    /**
     * Tests that start several activities, like the licence loop, get every one of them destroyed.
     */
    @After
    fun tearDown() = started.forEach { it.pause().stop().destroy() }

    /**
     * The current start-up step is whatever fragment sits in the task container, or null once all
     * steps are done.
     */
    private fun step(activity: Activity) = (activity as RenraTiaGameActivity).supportFragmentManager.findFragmentById(R.id.task_container)

    /**
     * The most recent dialog shown anywhere in the test, cast to the appcompat AlertDialog.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    private fun press(button: Int) {
        dialog().getButton(button).performClick()
        idle()
    }

    @Test
    fun behindTheLicenceTheStepsEndInTheUnityViewWithoutOverlay() {
        val activity = start().get()
        assertTrue(step(activity) is LicenseFragment)
        // The licence check is bypassed by completing its step directly, and what follows runs as
        // it would after a granted licence.
        activity.onFragmentComplete(LicenseComplete())
        idle()
        assertEquals(null, step(activity))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.loading_layout).visibility)
        assertTrue(activity.findViewById<android.view.ViewGroup>(R.id.game_container).getChildAt(0) is UnityPlayer)
        assertEquals(activity, UnityPlayer.currentActivity)
        // remote configs were read by the analytics step: the asset's defaults, typed
        val configs = JSONObject(NativeBridge.GetRemoteConfigs(activity))
        assertEquals(0.8, configs.getDouble("music_volume"), 0.0)
        assertEquals(true, configs.getBoolean("show_promo"))
        // the back key goes to the view that claimed it
        var backs = 0
        // The listener returns true and so consumes back, which is why the activity is expected
        // not to finish.
        activity.setBackButtonListener(object : RenraTiaGameActivity.BackButtonListener {
            override fun onBackButtonPressed(): Boolean { backs++; return true }
        })
        activity.onBackPressed()
        assertEquals(1, backs)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun aDeniedPermissionIsAskedAgainThenTheLicenceStepRuns() {
        val activity = start(grant = false).get()
        assertEquals(activity.getString(R.string.permissions_next), dialog().getButton(AlertDialog.BUTTON_NEUTRAL).text)
        press(AlertDialog.BUTTON_NEUTRAL)
        // The request made by the dialog's button, reused to answer it the way the system would.
        val request = shadowOf(activity).lastRequestedPermission
        // With rationale on, a denial is expected to lead back to the permission dialog rather
        // than to the app settings.
        storage.forEach { shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(it, true) }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED))
        idle()
        assertTrue(step(activity) !is LicenseFragment)
        press(AlertDialog.BUTTON_NEUTRAL)
        // Granted in the shadow as well, so that any re-check agrees with the result passed in.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*storage)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED))
        idle()
        assertTrue(step(activity) is LicenseFragment)
    }

    @Test
    fun aPermissionDeniedForGoodLinksToTheAppSettings() {
        val activity = start(grant = false).get()
        press(AlertDialog.BUTTON_NEUTRAL)
        val request = shadowOf(activity).lastRequestedPermission
        // A denial with rationale off, the default here, is expected to switch the dialog's button
        // to opening the app's settings.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED))
        idle()
        assertEquals(activity.getString(R.string.permissions_app_settings), dialog().getButton(AlertDialog.BUTTON_NEUTRAL).text)
        press(AlertDialog.BUTTON_NEUTRAL)
        val settings = shadowOf(activity).nextStartedActivityForResult
        // The app's details screen is expected for this package, through a package: URI.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.action)
        assertEquals("package:com.renratia", settings.intent.dataString)
    }

    @Test
    fun theRefusedLicenceShowsTheUnlicensedDialogAndEitherButtonClosesTheApp() {
        // A fresh activity is started for each button, since each press finishes the previous one.
        for (button in listOf(AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE)) {
            val activity = start().get()
            // Without a manual LicenseComplete, the licence step is expected to end in the
            // unlicensed dialog.
            assertEquals(activity.getString(R.string.unlicensed_message),
                    dialog().findViewById<TextView>(android.R.id.message)!!.text.toString())
            press(button)
            assertTrue(activity.isFinishing)
        }
    }

    @Test
    fun aMissingExpansionFileStartsTheDownloaderWhichTheUnlicensedStoreRefuses() {
        val activity = start(obb = false).get()
        activity.onFragmentComplete(LicenseComplete())
        idle()
        assertTrue(step(activity) is ExpansionFragment)
        // The expansion step is expected to have started the downloader service. Its intent is
        // used to run the service by hand.
        val service = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService
        assertNotNull(service)
        // create followed by startCommand with flags 0 and start id 1 runs the service once.
        Robolectric.buildService(com.renratia.licensing.RenraTiaDownloaderService::class.java, service).create().startCommand(0, 1)
        idle()
        // The service's licence failure is expected in the fragment's status text, and start-up
        // stays on the expansion step.
        assertEquals(activity.getString(R.string.state_failed_unlicensed),
                activity.findViewById<TextView>(R.id.downloadingTextView).text.toString())
        assertTrue(step(activity) is ExpansionFragment)
    }

    @Test
    fun activityResultsReachTheEventBus() {
        val events = mutableListOf<Any>()
        val listener = object {
            @org.greenrobot.eventbus.Subscribe fun on(e: com.renratia.events.Events.OnActivityResultEvent) { events += e }
        }
        val controller = start()
        // Registered after start, so only the result triggered below is collected.
        org.greenrobot.eventbus.EventBus.getDefault().register(listener)
        // Request code 7 with RESULT_OK and no data is expected to reach subscribers as exactly
        // one event.
        shadowOf(controller.get()).callOnActivityResult(7, Activity.RESULT_OK, null)
        assertEquals(1, events.size)
        org.greenrobot.eventbus.EventBus.getDefault().unregister(listener)
    }
}
