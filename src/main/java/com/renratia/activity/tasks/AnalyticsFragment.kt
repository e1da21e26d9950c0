/*
 * Startup task that sets up crash reporting, Mixpanel, Adjust attribution and remote config once
 * its host activity exists, then reports completion to that host. onAttach requires the host to
 * implement OnFragmentResultListener and stores it. onActivityCreated then runs the setup steps in
 * order, each gated by TocaConfiguration values, and ends with onComplete, which hands a
 * LicenseComplete result to the stored listener. onDetach clears the listener, so results stop
 * reaching a detached host.
 */
package com.renratia.activity.tasks

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustConfig
import com.adjust.sdk.AdjustEventFailure
import com.adjust.sdk.AdjustEventSuccess
import com.adjust.sdk.AdjustSessionFailure
import com.adjust.sdk.AdjustSessionSuccess
import com.adjust.sdk.LogLevel
import com.adjust.sdk.OnEventTrackingFailedListener
import com.adjust.sdk.OnEventTrackingSucceededListener
import com.adjust.sdk.OnSessionTrackingFailedListener
import com.adjust.sdk.OnSessionTrackingSucceededListener
import com.crashlytics.android.Crashlytics
import com.renratia.Logging
import com.renratia.Logging.log
import com.renratia.R
import com.renratia.TocaConfiguration
import com.renratia.activity.RenraTiaGameActivity
import com.renratia.plugin.Mixpanel
import com.renratia.utils.RemoteConfigManager
import com.renratia.tracking.AdjustProperties

import io.fabric.sdk.android.Fabric

import org.json.JSONException

class AnalyticsFragment : Fragment() {

    /**
     * Set in onAttach and cleared in onDetach; while null, onComplete delivers nothing.
     */
    private var mListener: OnFragmentResultListener? = null

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        log(TAG, "Initializing Analytics!")
        val intent = activity?.intent
        // Crash and Mixpanel setup is skipped only when both the activity and its intent exist and
        // the intent carries ARGS_SKIP_INIT as true; a missing activity or intent still runs it.
        if(activity == null || intent == null || !intent.getBooleanExtra(RenraTiaGameActivity.ARGS_SKIP_INIT, false)) {
            initAnalytics()
        }
        // Adjust and remote config are not affected by the skip flag and are gated only by their
        // own configuration values.
        if(TocaConfiguration.ADJUST_TOKEN.isNotEmpty()) {
            initAdjust()
        }
        if(TocaConfiguration.REMOTE_CONFIG_ENABLED) {
            // The permission must already be granted, because this fragment never requests it;
            // without it, remote config is skipped with a log line and startup continues.
            if (ContextCompat.checkSelfPermission(requireActivity(),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                initRemoteConfig()
            } else {
                log(TAG, "Missing required permission to launch RemoteConfig")
            }
        }
        // Completion is reported whether or not any step ran, right after the setup calls return.
        onComplete()
    }

    /**Initialize RemoteConfigManager*/
    private fun initRemoteConfig() {
        log(TAG, "initRemoteConfig()")
        if(activity != null) {
            val remoteConfigManager = RemoteConfigManager.getInstance(requireActivity().application)
            remoteConfigManager.initConfig()
        }
    }

    /**Initialize Mixpanel and Crashlytics Analytics*/
    private fun initAnalytics() {
        log(TAG,"initAnalytics")
        if(TocaConfiguration.ENABLE_CRASHLYTICS) {
            log(TAG,"will init fabric...")
            Fabric.with(activity, Crashlytics())
        }
        // isNotBlank means a token made only of whitespace also skips Mixpanel.
        if(TocaConfiguration.MIXPANEL_TOKEN.isNotBlank()) {
            log(TAG,"will init mixpanel")
            Mixpanel.initializeMixPanelWithToken(requireActivity(),
                    TocaConfiguration.MIXPANEL_TOKEN)
        }
    }

    /**Initialize Adjust SDK and set up Mixpanel SuperProperties for the tracking*/
    private fun initAdjust() {
        log(TAG, "initAdjust()")
        // The ADJUST_PRODUCTION_ENVIRONMENT flag picks the production or the sandbox environment.
        val config = AdjustConfig(activity, TocaConfiguration.ADJUST_TOKEN,
                if(TocaConfiguration.ADJUST_PRODUCTION_ENVIRONMENT) AdjustConfig.ENVIRONMENT_PRODUCTION
                else AdjustConfig.ENVIRONMENT_SANDBOX)

        // On each attribution change, adgroup, campaign, creative and network are registered again
        // as Mixpanel super properties. A null attribution passes four nulls. A JSON failure is
        // logged and not rethrown.
        config.setOnAttributionChangedListener {
            try {
                Mixpanel.registerSuperProperties(
                        AdjustProperties(it?.adgroup,
                                it?.campaign,
                                it?.creative,
                                it?.network
                        ).toJSON()
                )
            } catch (ex : JSONException)  {
                log(TAG, "Failed to output Adjust properties as JSON: ${ex.message}")
            }
        }
        // Verbose Adjust logging and the four result listeners are attached only when debugging is
        // enabled; otherwise no tracking outcomes are logged here.
        if(Logging.isDebuggingEnabled()) {
            config.setLogLevel(LogLevel.VERBOSE)
            config.setOnEventTrackingFailedListener(object : OnEventTrackingFailedListener{
                override fun onFinishedEventTrackingFailed(failure: AdjustEventFailure) {
                    log(TAG, "Adjust EventTracking failed: AdID: ${failure.adid}, Token: ${failure.eventToken}, Message: ${failure.message}, Will retry: ${failure.willRetry}, JSON response: ${failure.jsonResponse}")
                }
            })
            config.setOnEventTrackingSucceededListener(object : OnEventTrackingSucceededListener {
                override fun onFinishedEventTrackingSucceeded(success: AdjustEventSuccess) {
                    log(TAG, "Adjust EventTracking Succeeded: $success.")
                }
            })
            config.setOnSessionTrackingFailedListener(object : OnSessionTrackingFailedListener {
                override fun onFinishedSessionTrackingFailed(failure: AdjustSessionFailure) {
                    log(TAG, "Adjust SessionTracking Failed: $failure")
                }
            })
            config.setOnSessionTrackingSucceededListener(object : OnSessionTrackingSucceededListener {
                override fun onFinishedSessionTrackingSucceeded(success: AdjustSessionSuccess) {
                    log(TAG,"Adjust SessionTracking Succeeded: $success")
                }
            })
        }
        // Called last so the config passed in already has its attribution listener, its log level
        // and any debug listeners.
        Adjust.onCreate(config)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_license, container, false)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A host that does not implement the listener fails with an exception when the fragment
        // attaches, before any setup runs.
        if (context is OnFragmentResultListener) {
            mListener = context
        } else {
            throw RuntimeException("$context must implement OnFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        mListener = null
    }

    private fun onComplete() {
        mListener?.onFragmentComplete(LicenseComplete())
    }

    companion object {
        val TAG: String = AnalyticsFragment::class.java.simpleName

        /**
         * Use this factory method to create a new instance of
         * AnalyticsFragment.
         *
         * @return A new instance of AnalyticsFragment.
         */
        fun newInstance() = AnalyticsFragment().apply { arguments = Bundle() }
    }

}
