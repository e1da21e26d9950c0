/*
 * Measures app sessions by counting started activities that implement SessionTrackedActivity. When
 * the count rises from zero it starts a Mixpanel timer for "App Closed", and when it falls back to
 * zero it tracks that event, so the event carries the session's duration. init registers the
 * listener on the Application, and calling it twice would register it twice and count each start
 * and stop double. Mixpanel must already be initialized, or these calls do nothing.
 */
package com.renratia.tracking

import android.app.Activity
import android.app.Application
import android.os.Bundle

import com.renratia.Logging
import com.renratia.plugin.Mixpanel

object AnalyticsSessionTracker {

    /**
     * Switching between two tracked activities keeps this above zero, because Android starts the
     * new activity before stopping the old one.
     */
    private var runningActivities = 0
    private var EVENT_APP_CLOSED = "App Closed"
    private val TAG = AnalyticsSessionTracker::class.java.simpleName

    private val lifeCycleListener = object: Application.ActivityLifecycleCallbacks {
        override fun onActivityStarted(activity: Activity) {
            if (activity is SessionTrackedActivity) {
                registerActivityStart()
            }
        }

        override fun onActivityStopped(activity: Activity?) {
            if (activity is SessionTrackedActivity) {
                registerActivityStop()
            }
        }

        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        }

        override fun onActivityDestroyed(activity: Activity) {
        }

        override fun onActivityPaused(activity: Activity) {
        }

        override fun onActivityResumed(activity: Activity) {
        }

        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle?) {
        }

    }

    fun init(context: Activity) {
        context.application.registerActivityLifecycleCallbacks(lifeCycleListener)
    }

    private fun registerActivityStart() {
        if (runningActivities == 0) {
            Logging.log(TAG, "App started")
            Mixpanel.timeEvent(EVENT_APP_CLOSED)
        }
        ++runningActivities
    }

    private fun registerActivityStop() {
        // Example: the only visible tracked activity goes to the background, the count drops from
        // 1 to 0, and "App Closed" is tracked.
        --runningActivities
        if (runningActivities == 0) {
            Logging.log(TAG, "No alive activities")
            Mixpanel.trackEvent(EVENT_APP_CLOSED)
        }
    }
}
