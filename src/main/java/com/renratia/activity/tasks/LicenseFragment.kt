/*
 * Decides whether the app may continue by running a license check when the host activity is
 * created. There are three paths: a Google Play check through LicenseChecker and
 * mLicenseCheckerCallback, a partner manager loaded by the class name in manifest meta-data, or no
 * check, which reports completion at once. Completion reaches the host activity through the
 * OnFragmentResultListener captured in onAttach. The two lazy flags are each computed once, so
 * onDestroyView releases the same path that onActivityCreated started.
 */
package com.renratia.activity.tasks

import android.content.Intent
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.fragment.app.Fragment

import com.google.android.vending.licensing.AESObfuscator
import com.google.android.vending.licensing.LicenseChecker
import com.google.android.vending.licensing.LicenseCheckerCallback
import com.google.android.vending.licensing.Policy
import com.google.android.vending.licensing.ResponseData
import com.renratia.Logging
import com.renratia.R
import com.renratia.TocaConfiguration
import com.renratia.concurrency.LifecycleScope
import com.renratia.extensions.alertYesOrNo
import com.renratia.licensing.PartnerLicenseManager
import com.renratia.licensing.RenraTiaPolicy
import com.renratia.utils.loadInstance

import kotlinx.coroutines.launch

/**
 * A simple [Fragment] subclass.
 * Use the [LicenseFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class LicenseFragment : Fragment() {

    /**
     * Holds the host activity from onAttach until onDetach. While it is null, onComplete has no
     * effect.
     */
    private var mListener: OnFragmentResultListener? = null

    /**
     * Set only on the partner path in onActivityCreated and released in onDestroyView.
     */
    private var mPartnerLicenseManager: PartnerLicenseManager? = null

    /**
     * Added as a lifecycle observer in onCreate. toggleLoadIcon launches its view changes in this
     * scope.
     */
    private val scope = LifecycleScope()

    private val shouldCheckGoogleLicense by lazy {
        computeShouldCheckGoogleLicense()
    }

    /**
     * True only when the manifest meta-data has a non-empty string under
     * PARTNER_LICENSING_METADATA. A missing package entry, a null meta-data bundle or a detached
     * fragment throws here, is logged, and yields false.
     */
    private val shouldCheckPartnerLicense by lazy {
        try {
            !activity!!.packageManager.getApplicationInfo(activity!!.packageName,
                PackageManager.GET_META_DATA).metaData.getString(PARTNER_LICENSING_METADATA).isNullOrEmpty()
        } catch (e: Exception) {
            Logging.logErrorWithException(TAG, "Failed to load meta-data, NameNotFound: ${e.message}", e)
            false
        }
    }

    /**
     * Google License variables
     *
     */
    private val mLicenseChecker: LicenseChecker by lazy {
        Logging.log(TAG, "LicenseChecker lazy called")
        val deviceId = Settings.Secure.getString(activity!!.contentResolver, Settings.Secure.ANDROID_ID)
        val obfuscator = AESObfuscator(SALT, activity!!.packageName, deviceId)
        // Construct the LicenseChecker with a policy.
        LicenseChecker(
            activity!!.applicationContext, RenraTiaPolicy(activity, obfuscator), TocaConfiguration.GOOGLE_PLAY_LICENSE_KEY
        )
    }

    /**
     * Reason code from the most recent dontAllow, kept at 0 until a denial arrives.
     */
    private var mPolicyResponse: Int = 0

    /**
     * Manifest meta-data key for the partner licensing class name. It is read both by
     * shouldCheckPartnerLicense and by onActivityCreated.
     */
    private val PARTNER_LICENSING_METADATA = "com.renratia.licensing.classname"

    val mLicenseCheckerCallback = object : LicenseCheckerCallback {
        override fun allow(reason: Int) {
            Logging.log(TAG, "licenseCheckerCallback.allow($reason)")
            onComplete()
            toggleLoadIcon(false)
        }

        override fun dontAllow(reason: Int, data: ResponseData) {
            Logging.log(TAG, "licenseCheckerCallback.dontAllow($reason)")

            toggleLoadIcon(false)
            // Stored before the branches below, which compare against it.
            mPolicyResponse = reason

            val extra = data.decodedExtra
            // The "LU" extra from the decoded response, or null when the response has no extras.
            val uriString: String? = if (extra != null) {
                extra["LU"]
            } else {
                null
            }

            //If enforcing via Google Play, and there is a uri to purchase the app, simply launch the
            //purchase intent.
            if (mPolicyResponse == Policy.NOT_LICENSED && uriString != null && TocaConfiguration.IS_GOOGLE_PLAY_PASS_APP) {
                // Opens the URI in the Play Store package only, then finishes the activity unless
                // it is already finishing.
                activity?.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(uriString)).setPackage("com.android.vending"))
                if (activity != null && !activity!!.isFinishing) {
                    activity!!.finish()
                }
            } else if (mPolicyResponse == Policy.NOT_LICENSED) {
                // Both buttons finish the activity, so an unlicensed user cannot get past this
                // screen.
                activity?.alertYesOrNo(
                    getString(R.string.unlicensed_title),
                    getString(R.string.unlicensed_message),
                    getString(R.string.unlicensed_positive),
                    { activity?.finish() },
                    getString(R.string.unlicensed_negative),
                    { activity?.finish() }
                )
            } else if (mPolicyResponse == Policy.RETRY) {
                // Starts a new check with the same callback. Each further RETRY repeats this with
                // no limit, and any other reason only hides the loader.
                mLicenseChecker.checkAccess(this)
            }
        }

        override fun applicationError(errorCode: Int) {
            Logging.log(TAG, "licenseCheckerCallback.applicationError($errorCode)")
            toggleLoadIcon(false)

            // Any application error gets the same closing dialog as NOT_LICENSED.
            activity?.alertYesOrNo(
                getString(R.string.unlicensed_title),
                getString(R.string.unlicensed_message),
                getString(R.string.unlicensed_positive),
                { activity?.finish() },
                getString(R.string.unlicensed_negative),
                { activity?.finish() }
            )
        }
    }

    /**
     * The Google check is preferred over the partner check. On the partner path this method only
     * loads the manager and does not call onComplete.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        Logging.log(TAG, "onActivityCreated()")
        super.onActivityCreated(savedInstanceState)

        // If checking disabled, simply call onComplete().
        if (shouldCheckGoogleLicense) {
            Logging.log(TAG, "Will check google license")
            toggleLoadIcon(true)
            mLicenseChecker.checkAccess(mLicenseCheckerCallback)
        } else if (shouldCheckPartnerLicense) {
            // Reads the same meta-data again. Reaching this branch means shouldCheckPartnerLicense
            // found a non-empty value.
            val partnerClassName =
                activity?.packageManager?.getApplicationInfo(activity!!.packageName, PackageManager.GET_META_DATA)
                    ?.metaData?.getString(PARTNER_LICENSING_METADATA)
                    ?: throw RuntimeException("Failed to initialize partner licensing")

            Logging.log(TAG, "Trying to load Partner License Manager for class: $partnerClassName")

            // The class name and the expected type are passed to loadInstance.
            mPartnerLicenseManager = loadInstance(partnerClassName, PartnerLicenseManager::class.java)
        } else {
            Logging.log(TAG, "Should not check google or partner licenses, calling oncomplete")
            onComplete()
        }
    }

    /**
     * Releases only the checker or manager of the path chosen at creation. Reading the
     * already-computed flags avoids building a LicenseChecker on the other paths.
     */
    override fun onDestroyView() {
        Logging.log(TAG, "onDestroyView()")
        if (shouldCheckGoogleLicense) {
            Logging.log(TAG, "onDestroyView. Killing LicenseChecker")
            mLicenseChecker.onDestroy()
        } else if (shouldCheckPartnerLicense && activity != null) {
            mPartnerLicenseManager?.onDestroy(activity!!)
        }

        super.onDestroyView()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        Logging.log(TAG, "onCreate()")
        super.onCreate(savedInstanceState)

        lifecycle.addObserver(scope)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        Logging.log(TAG, "onCreateView()")
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_license, container, false)
    }

    override fun onAttach(context: Context) {
        Logging.log(TAG, "onAttach()")
        super.onAttach(context)
        // The host activity must implement OnFragmentResultListener, otherwise attaching fails
        // with a RuntimeException.
        if (context is OnFragmentResultListener) {
            mListener = context
        } else {
            throw RuntimeException(context.toString() + " must implement OnFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        Logging.log(TAG, "onDetach()")
        super.onDetach()
        mListener = null
    }

    /**
     * Sends a LicenseComplete result to the host. It is reached from the allow callback or
     * directly when no check applies.
     */
    internal fun onComplete() {
        Logging.log(TAG, "onComplete()")
        mListener?.onFragmentComplete(LicenseComplete())
    }

    internal fun toggleLoadIcon(switch: Boolean) {
        // The layout is looked up in the activity's views, not the fragment's. If it is absent or
        // the fragment is detached, nothing happens.
        val layoutCrossFader: LinearLayout? = activity?.findViewById(R.id.loading_layout)

        layoutCrossFader?.run {
            scope.launch {
                if (switch) {
                    this@run.visibility = View.GONE
                } else {
                    this@run.visibility = View.GONE
                }
            }
        }
    }

    companion object {
        /**
         * Tag used for every log line in this fragment.
         */
        val TAG: String = LicenseFragment::class.java.simpleName

        // Placeholder salt
        private val SALT = byteArrayOf(
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
        )

        /**
         * Use this factory method to create a new instance of
         * this fragment.
         *
         * @return A new instance of fragment LicenseFragment.
         */
        fun newInstance(): LicenseFragment {
            // The fragment gets an empty arguments bundle, since it takes no parameters.
            val fragment = LicenseFragment()
            val args = Bundle()
            fragment.arguments = args
            return fragment
        }
    }
}
