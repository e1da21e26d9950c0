/*
 * Hosts the game by building the Unity player into the layout, running a fixed chain of start-up
 * fragments through a step counter, and answering events from the default EventBus. Each step
 * fragment calls onFragmentComplete when it is done. That callback finishes the activity on an
 * Error, shows the next step, or, after the last step, clears the task container and hides the
 * loading layout. Lifecycle, configuration and result callbacks act on the player directly and are
 * also reposted as events. The default bus must be built with the generated index before its first
 * use, and onCreate does this once per process.
 */
package com.renratia.activity

import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import com.renratia.Logging
import com.renratia.NativeBridge
import com.renratia.R
import com.renratia.activity.tasks.AnalyticsFragment
import com.renratia.activity.tasks.Error
import com.renratia.activity.tasks.ExpansionFragment
import com.renratia.activity.tasks.FragmentResult
import com.renratia.activity.tasks.LicenseFragment
import com.renratia.activity.tasks.OnFragmentResultListener
import com.renratia.activity.tasks.PermissionsFragment
import com.renratia.crosspromo.GrownupsTile
import com.renratia.crosspromo.PromoTile
import com.renratia.crosspromo.SettingsTile
import com.renratia.events.EventBusIndex
import com.renratia.events.Events
import com.renratia.tracking.SessionTrackedActivity
import com.unity3d.player.UnityPlayer
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

/**
 * The launcher activity: shows the Unity player under the loading overlay, runs the start-up steps
 * (permissions, licence, expansion file, analytics) one after the other, then removes the overlay.
 * It forwards its lifecycle, configuration, activity and permission results on the EventBus, and
 * the back key to the view that has claimed it.
 */
class RenraTiaGameActivity : RenraTiaBaseActivity(), OnFragmentResultListener, SessionTrackedActivity {

    /** A view over the game (video, web page) that handles the back key while it is shown. */
    interface BackButtonListener {
        fun onBackButtonPressed(): Boolean
    }

    companion object {
        private val TAG = RenraTiaGameActivity::class.java.simpleName

        /** Boolean extra: true skips the analytics initialisation of the start-up steps. */
        const val ARGS_SKIP_INIT = "com.renratia.activity.ARGS_SKIP_INIT"

        /**
         * Lives in the companion so that it survives activity recreation. A second
         * installDefaultEventBus call after the default bus exists throws.
         */
        private var busIndexInstalled = false
    }

    /**
     * Lambdas rather than fragments, so each showStep call builds a fresh fragment. Their order
     * here is the order in which the steps run.
     */
    private val steps: List<() -> Fragment> = listOf(
            { PermissionsFragment.newInstance() },
            { LicenseFragment.newInstance() },
            { ExpansionFragment.newInstance() },
            { AnalyticsFragment.newInstance() })
    /**
     * Index into steps of the fragment now shown. It only grows, from 0 up to steps.size.
     */
    private var step = 0

    private var backButtonListener: BackButtonListener? = null
    private val settingsTile = SettingsTile()
    private val grownupsTile = GrownupsTile()
    private val promoTile = PromoTile()

    override fun onCreate(savedInstanceState: Bundle?) {
        if (!busIndexInstalled) {
            // Must run before the first EventBus.getDefault(), which would otherwise create the
            // default bus without the index.
            EventBus.builder().addIndex(EventBusIndex()).installDefaultEventBus()
            busIndexInstalled = true
        }
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_game)
        mUnityPlayer = UnityPlayer(this)
        // Index 0 places the player beneath the layout's other children, so the loading overlay
        // and task container draw over it.
        findViewById<FrameLayout>(R.id.game_container).addView(mUnityPlayer, 0)
        mUnityPlayer.requestFocus()
        EventBus.getDefault().register(this)
        showStep()
    }

    private fun showStep() {
        Logging.log(TAG, "start-up step $step")
        // Replacing rather than adding keeps at most one step fragment in task_container.
        supportFragmentManager.beginTransaction().replace(R.id.task_container, steps[step]()).commit()
    }

    override fun onFragmentComplete(result: FragmentResult) {
        Logging.log(TAG, "onFragmentComplete($result)")
        // Any Error ends start-up at once; the remaining steps never run and the overlay stays.
        if (result is Error) {
            Logging.logError(TAG, result.msg)
            finish()
        } else if (++step < steps.size) {
            showStep()
        } else {
            supportFragmentManager.findFragmentById(R.id.task_container)?.let {
                supportFragmentManager.beginTransaction().remove(it).commit()
            }
            // Called directly rather than posted; the same method also handles RemoveOverlayEvent
            // from the bus.
            removeOverlay(Events.RemoveOverlayEvent())
        }
    }

    fun setBackButtonListener(listener: BackButtonListener?) {
        backButtonListener = listener
    }

    override fun onBackPressed() {
        // `!= true` falls through to the default back handling both when no listener is set and
        // when the listener returns false.
        if (backButtonListener?.onBackButtonPressed() != true) {
            super.onBackPressed()
        }
    }

    @Subscribe
    fun removeOverlay(event: Events.RemoveOverlayEvent) {
        findViewById<LinearLayout>(R.id.loading_layout).visibility = View.GONE
    }

    @Subscribe
    fun pauseUnity(event: Events.PauseUnityEvent) {
        mUnityPlayer.pause()
    }

    @Subscribe
    fun resumeUnity(event: Events.ResumeUnityEvent) {
        mUnityPlayer.resume()
    }

    @Subscribe
    fun onCrossPromoEvent(event: Events.CrossPromoEvent) {
        // Each entry pairs an action with on/off, so one event can switch several tiles.
        for ((action, on) in event.actions) {
            when (action) {
                Events.CrossPromoAction.SETTINGS -> if (on) settingsTile.show(this) else settingsTile.hide(this)
                Events.CrossPromoAction.GROWNUPS -> if (on) grownupsTile.show(this) else grownupsTile.hide(this)
                Events.CrossPromoAction.PROMO -> if (on) promoTile.show(event.url, this) else promoTile.hide(this)
                // ENABLE does not show or hide anything; it sets the enabled flag on all three
                // tiles together.
                Events.CrossPromoAction.ENABLE -> listOf(settingsTile, grownupsTile, promoTile).forEach { it.setEnabled(on) }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        mUnityPlayer.resume()
        // NativeBridge leaves the bus on pause; it comes back here to hear the resume.
        if (!EventBus.getDefault().isRegistered(NativeBridge)) {
            EventBus.getDefault().register(NativeBridge)
        }
        // Posted after the player resumes and NativeBridge is back on the bus, so NativeBridge
        // hears it.
        EventBus.getDefault().post(Events.OnLifecycleEvent(Events.Lifecycle.RESUME))
    }

    override fun onPause() {
        // Posted before the player pauses, so subscribers see PAUSE while Unity is still running.
        EventBus.getDefault().post(Events.OnLifecycleEvent(Events.Lifecycle.PAUSE))
        mUnityPlayer.pause()
        super.onPause()
    }

    override fun onDestroy() {
        // DESTROY is posted before this activity unregisters itself.
        EventBus.getDefault().post(Events.OnLifecycleEvent(Events.Lifecycle.DESTROY))
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        EventBus.getDefault().post(Events.OnConfigurationChangedEvent(newConfig))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        EventBus.getDefault().post(Events.OnActivityResultEvent(requestCode, resultCode, data))
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        EventBus.getDefault().post(Events.OnRequestPermissionsResultEvent(requestCode, permissions, grantResults))
    }
}
