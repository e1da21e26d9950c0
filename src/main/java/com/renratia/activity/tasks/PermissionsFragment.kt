/*
 * Finds which of the app's manifest-requested permissions appear in a fixed dangerous list and are
 * not yet granted, asks the user for them through dialogs, and tells the host activity when all
 * are granted. The fragment has no view. onCreate starts the flow: checkPermissions rebuilds the
 * status list, then the fragment either completes or shows a dialog that calls requestPermissions.
 * Results arrive only as EventBus events, which update the list in place and either prompt again,
 * offer the app settings page or complete. Coming back from settings with REQUEST_CODE re-runs the
 * whole flow, so the host must implement OnFragmentResultListener and post both result events.
 */
package com.renratia.activity.tasks

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.renratia.Logging
import com.renratia.R
import com.renratia.events.Events
import com.renratia.extensions.alertNeutral
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class PermissionsFragment : Fragment() {

    /**
     * Set in onAttach and cleared in onDetach, so onComplete after detach reports nothing.
     */
    private var mListener: OnFragmentResultListener? = null

    /**
     * status holds PackageManager.PERMISSION_GRANTED (0), PERMISSION_DENIED (-1) or
     * PERMISSION_PERMANENTLY_DENIED, so every negative value still needs action.
     */
    private data class PermissionInfo(val name: String, var status: Int, var shouldShowRationale: Boolean = false)
    /**
     * Cleared and refilled by checkPermissions, then changed in place by
     * onRequestPermissionsResult until the next full check.
     */
    private val permissions = mutableListOf<PermissionInfo>()

    companion object {
        /**
         * One code serves both the permission request and the settings screen, so both results are
         * matched by this value.
         */
        private var REQUEST_CODE = 123
        /**
         * Negative so the status < 0 filters count it as ungranted, and distinct from
         * PERMISSION_DENIED so the two cases can be told apart.
         */
        private var PERMISSION_PERMANENTLY_DENIED = -666

        /**
         * Only names in this list are checked at runtime; every other requested permission is
         * recorded as granted.
         */
        val dangerousPermissions = listOf(
            "android.permission.READ_CALENDAR",
            "android.permission.WRITE_CALENDAR",
            "android.permission.CAMERA",
            "android.permission.READ_CONTACTS",
            "android.permission.WRITE_CONTACTS",
            "android.permission.ACCESS_FINE_LOCATION",
            "android.permission.ACCESS_COARSE_LOCATION",
            "android.permission.RECORD_AUDIO",
            "android.permission.READ_PHONE_STATE",
            "android.permission.CALL_PHONE",
            "android.permission.READ_CALL_LOG",
            "android.permission.WRITE_CALL_LOG",
            "com.android.voicemail.permission.ADD_VOICEMAIL",
            "android.permission.USE_SIP",
            "android.permission.PROCESS_OUTGOING_CALLS",
            "android.permission.BODY_SENSORS",
            "android.permission.SEND_SMS",
            "android.permission.RECEIVE_SMS",
            "android.permission.READ_SMS",
            "android.permission.RECEIVE_WAP_PUSH",
            "android.permission.RECEIVE_MMS",
            "android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.WRITE_EXTERNAL_STORAGE")

        private val TAG = PermissionsFragment::class.java.simpleName

        fun newInstance(): PermissionsFragment {
            val fragment = PermissionsFragment()
            val args = Bundle()
            fragment.arguments = args
            return fragment
        }
    }

    /* LIFECYCLE */

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // onAttach runs before onCreate, so the listener and EventBus registration are in place
        // before the flow can complete or get results.
        runPermissionFlow()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A host that does not implement the interface makes attaching fail with an exception.
        if (context is OnFragmentResultListener) {
            mListener = context
        } else {
            throw RuntimeException(context.toString() + " must implement OnFragmentInteractionListener")
        }
        // EventBus throws if the same subscriber is registered twice, so registration only happens
        // when needed.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    override fun onDetach() {
        Logging.log(TAG, "onDetach")
        super.onDetach()
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
        mListener = null
    }

    /* RUN PERMISSION FLOW */

    private fun runPermissionFlow() {
        checkPermissions()
        // With statuses [0, -1, -666] the count is 2, because denied and permanently denied both
        // fall below zero.
        val numUngranted = permissions.filter {
            it.status < 0
        }.count()
        Logging.log(TAG,"After checking permissions whe have: $numUngranted ungranted permissions.")
        if (numUngranted == 0) {
            // User has granted all the permissions we need, return Complete.
            onComplete()
            return
        } else {
            // We have permissions that need to be requested.
            presentPermissionRequestForUser()
        }
    }

    private fun checkPermissions() {
        permissions.clear()
        try {
            // GET_PERMISSIONS makes requestedPermissions hold the manifest's list. With no
            // activity the chain yields null, the list stays empty, and the flow completes at
            // once.
            val packageInfo = activity?.packageManager?.getPackageInfo(activity?.packageName, PackageManager.GET_PERMISSIONS)
            val requestedPermissions = packageInfo?.requestedPermissions
            if (requestedPermissions != null) {
                for (permission in requestedPermissions) {
                    if (dangerousPermissions.contains(permission)) {
                        val status = ContextCompat.checkSelfPermission(activity!!, permission)
                        val shouldShowRequestPermissionRationale = ActivityCompat.shouldShowRequestPermissionRationale(activity!!, permission)
                        permissions.add(PermissionInfo(permission, status, shouldShowRequestPermissionRationale))
                    } else {
                        // Any permission that is not dangerous is assumed granted.
                        permissions.add(PermissionInfo(permission, PackageManager.PERMISSION_GRANTED))
                    }
                }
            }
        } catch (nameNotFoundException: PackageManager.NameNotFoundException) {
            throw RuntimeException("Weird NameNotFoundException while checking permissions.", nameNotFoundException)
        }
    }

    /* PERMISSIONS EVENTS */

    @Subscribe
    fun onActivityResult(onActivityResultEvent: Events.OnActivityResultEvent) {
        // Any activity result with this code, for example returning from app settings, re-reads
        // the real statuses instead of trusting the old list.
        if (REQUEST_CODE == onActivityResultEvent.requestCode) {
            runPermissionFlow()
        }
    }

    @Subscribe
    fun onRequestPermissionsResult(onRequestPermissionsResultEvent: Events.OnRequestPermissionsResultEvent) {
        Logging.log(TAG,"onRequestPermissionsResult")
        val permissionNames = onRequestPermissionsResultEvent.permissionNames
        // grantResults is read at the same index as permissionNames, so both arrays must have the
        // same order and length.
        for ((index, name) in permissionNames.withIndex()) {
            val grantResult = onRequestPermissionsResultEvent.grantResults[index]
            if (grantResult == PackageManager.PERMISSION_DENIED) {
                // A denial without a rationale means the system will not show the prompt again, so
                // the entry is marked permanently denied. Names missing from the list are skipped
                // through firstOrNull.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(activity!!, name)) {
                    // This permission could be permanently denied
                    permissions.firstOrNull {
                        it.name == name
                    }?.status = PERMISSION_PERMANENTLY_DENIED
                } else {
                    // This was a denial, but we can try again by showing dialog again
                    permissions.firstOrNull {
                        it.name == name
                    }?.status = PackageManager.PERMISSION_DENIED
                }
            } else {
                permissions.firstOrNull {
                    it.name == name
                }?.status = PackageManager.PERMISSION_GRANTED
            }
        }
        // Decide next step
        if (permissions.any {
                it.status == PackageManager.PERMISSION_DENIED
            }) {
            // Now we need to run the permission request flow again
            presentPermissionRequestForUser()
        } else if (permissions.any {
                it.status == PERMISSION_PERMANENTLY_DENIED
            }) {
            // Present app settings
            presentLinkToAppSettingsForUser()
        } else {
            // User has granted all the permissions we need, return Complete.
            onComplete()
            return
        }
    }

    /* PRESENT REQUESTS TO USER */

    private fun presentPermissionRequestForUser() {
        Logging.log(TAG,"presentPermissionRequestForUser")
        // Returns silently when detached, which leaves the flow stalled until the next event.
        if (activity == null) return
        activity!!.alertNeutral(
            activity!!.getString(R.string.permissions_title),
            activity!!.getString(R.string.permissions_info_1).replace("[App Name]", activity!!.getString(R.string.app_name)),
            activity!!.getString(R.string.permissions_next),
            {
                if (activity == null) return@alertNeutral
                // Built when the button is tapped, from every negative status, so permanently
                // denied names are requested again too.
                val unGranted = permissions.filter {
                    it.status < 0
                }.map {
                    it.name
                }.toTypedArray()
                // The outcome comes back only as an OnRequestPermissionsResultEvent posted by the
                // host.
                ActivityCompat.requestPermissions(activity!!, unGranted, REQUEST_CODE)
            })
    }

    private fun presentLinkToAppSettingsForUser() {
        Logging.log(TAG,"presentLinkToAppSettingsForUser")
        if (activity == null) return
        activity!!.alertNeutral(
            activity!!.getString(R.string.permissions_title),
            activity!!.getString(R.string.permissions_info_2).replace("[App Name]", activity!!.getString(R.string.app_name)),
            activity!!.getString(R.string.permissions_app_settings),
            {
                activity?.let {
                    val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                    // A package URI makes the settings screen open this app's details page.
                    intent.data = Uri.fromParts("package", activity?.packageName, null)
                    // Started on the activity, so the fragment learns the outcome only through an
                    // OnActivityResultEvent carrying REQUEST_CODE.
                    it.startActivityForResult(intent, REQUEST_CODE)
                }
            })
    }

    /* COMPLETE */

    private fun onComplete() {
        Logging.log(TAG,"onFragmentComplete()")
        // Nothing happens if the listener has already been cleared by onDetach.
        mListener?.onFragmentComplete(PermissionsComplete())
    }

    /* NO VIEW */

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // No layout is inflated, and both dialogs are shown on the host activity.
        return null
    }

}
