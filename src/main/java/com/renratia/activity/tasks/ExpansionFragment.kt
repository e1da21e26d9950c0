/*
 * Checks whether this app version's main APK expansion file is on external storage and, if it is
 * missing, starts the Play downloader service and shows its progress. onActivityCreated picks the
 * path: when expansion files are not used or the file is present, it reports completion straight
 * away to the host activity, which onAttach requires to implement OnFragmentResultListener.
 * Otherwise it builds a notification PendingIntent and creates a client stub only when a download
 * is still needed. The stub connects in onResume and disconnects in onPause, and
 * onServiceConnected hands its messenger to the service. State and progress callbacks then update
 * the label and bar until STATE_COMPLETED reports completion.
 */
package com.renratia.activity.tasks

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Paint
import android.graphics.Typeface
import android.os.Bundle
import android.os.Environment
import android.os.Messenger
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.google.android.vending.expansion.downloader.DownloadProgressInfo
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller
import com.google.android.vending.expansion.downloader.Helpers
import com.google.android.vending.expansion.downloader.IDownloaderClient
import com.google.android.vending.expansion.downloader.IStub
import com.renratia.Logging
import com.renratia.R
import com.renratia.TocaConfiguration
import com.renratia.licensing.RenraTiaDownloaderService
import com.renratia.view.TBProgressBar

import java.io.File

import kotterknife.bindView

class ExpansionFragment : Fragment(), IDownloaderClient {
    companion object {
        val TAG = ExpansionFragment::class.java.simpleName

        /**
         * The fragment takes no parameters, so the argument bundle stays empty.
         */
        fun newInstance(): ExpansionFragment {
            return ExpansionFragment().apply {
                arguments = Bundle()
            }
        }
    }


    /**
     * Stays null when no download is required or when building the PendingIntent throws, so the
     * safe calls in onResume, onPause and onServiceConnected then do nothing.
     */
    private var mDownloaderClientStub: IStub? = null
    private var mListener: OnFragmentResultListener? = null
    private val logTag = ExpansionFragment::class.java.simpleName

    /**
     * Placed between the external storage root and the package name in expansionFileExists.
     */
    private val EXP_PATH = "/Android/obb/"

    /**
     * Both views are resolved lazily from the view inflated in onCreateView, so they must not be
     * read before that view exists.
     */
    private val downloadingTextView: TextView by bindView(R.id.downloadingTextView)
    private val downloadingProgress: TBProgressBar by bindView(R.id.downloadingProgress)


    override fun onActivityCreated(savedInstanceState: Bundle?) {
        Logging.log(logTag, "onActivityCreated")
        super.onActivityCreated(savedInstanceState)
        if (TocaConfiguration.USES_APK_EXPANSION && !expansionFileExists()) {
            // A font that fails to load is only logged, and the label keeps its default typeface.
            try {
                val typeface = Typeface.createFromAsset(activity!!.assets, "fonts/vag_rounded_bold.ttf")
                downloadingTextView.typeface = typeface
                // OR-ing onto the current flags keeps whatever the paint already had and adds
                // subpixel and linear text rendering.
                downloadingTextView.paint.flags =
                    downloadingTextView.paint.flags or Paint.SUBPIXEL_TEXT_FLAG or Paint.LINEAR_TEXT_FLAG
                downloadingTextView.paint.isAntiAlias = true
            } catch (e: RuntimeException) {
                Logging.logErrorWithException(logTag, "Failed to load custom font", e)
            }

            try {
                // Build an Intent to start this activity from the Notification
                val notifierIntent = Intent(activity, activity!!.javaClass)
                // Tapping the download notification brings this activity back, and CLEAR_TOP
                // removes any activities stacked above it.
                notifierIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP

                val intent = activity!!.intent
                // Copying the launch action and categories makes the notification intent match how
                // the activity was first started.
                notifierIntent.action = intent.action
                val cats = intent.categories

                cats?.forEach {
                    notifierIntent.addCategory(it)
                }

                // With request code 0 and FLAG_UPDATE_CURRENT, a later call reuses the same
                // PendingIntent and replaces its extras.
                val pendingIntent = PendingIntent.getActivity(
                    activity, 0, notifierIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT
                )

                // Start the download service (if required)
                val startResult = DownloaderClientMarshaller.startDownloadServiceIfRequired(
                    activity,
                    pendingIntent, RenraTiaDownloaderService::class.java
                )

                // Any other result means the service is starting or resuming a download, so a stub
                // is needed to receive its callbacks.
                if (startResult != DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED) {
                    // Intent is starting/continuing downloads
                    mDownloaderClientStub =
                            DownloaderClientMarshaller.CreateStub(this, RenraTiaDownloaderService::class.java)
                }

            } catch (e: PackageManager.NameNotFoundException) {
                // Only logged: no stub is created and completion is not reported on this path.
                Logging.logErrorWithException(logTag, "Name not found exception while launching intent for download", e)
            }
        } else {
            Logging.log(logTag, "ExpansionFragment should not check for expansion file, removing ExpansionFragment")
            // Expansion files are either not used or already present, so the host moves on without
            // showing download progress.
            onComplete()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.downloader, container, false);
    }

    override fun onResume() {
        Logging.log(logTag, "onResume()")
        // connect here and disconnect in onPause keep the stub bound only while the fragment is in
        // the foreground.
        mDownloaderClientStub?.connect(activity)
        super.onResume()
    }

    override fun onPause() {
        Logging.log(logTag, "onPause()")
        mDownloaderClientStub?.disconnect(activity)
        super.onPause()
    }

    override fun onAttach(context: Context) {
        Logging.log(logTag, "onAttache()")
        super.onAttach(context)
        // A host that does not implement the listener fails at attach time, before any completion
        // could be delivered.
        if (context is OnFragmentResultListener) {
            Logging.log(logTag, "Adding context as OnFragmentResultListener")
            mListener = context
        } else {
            throw RuntimeException("$context must implement OnFragmentResultListener")
        }
    }

    override fun onDetach() {
        Logging.log(logTag, "onDetach()")
        super.onDetach()
        // After detach, onComplete finds no listener and does nothing.
        mListener = null
    }

    private fun onComplete() {
        mListener?.let {
            it.onFragmentComplete(ExpansionComplete())
        }
    }

    /**
     * Returns true only if storage is mounted, the fragment has an activity, and the main file
     * named for the installed versionCode exists under <external storage>/Android/obb/<package>.
     * For example, package com.renratia at versionCode 12 is expected at
     * .../Android/obb/com.renratia/main.12.com.renratia.obb.
     */
    private fun expansionFileExists(): Boolean {
        return if (Environment.MEDIA_MOUNTED == Environment.getExternalStorageState()) {
            if (activity == null) {
                false
            } else {
                val mainPath =
                    Environment.getExternalStorageDirectory().toString() + EXP_PATH + activity!!.packageName
                var retVal = true
                // Build the full path to the app's expansion files
                val root = File(mainPath)

                // Check for expansion file(s) 'existence'
                try {
                    val fileName = Helpers.getExpansionAPKFileName(
                        activity,
                        true,
                        activity!!.packageManager.getPackageInfo(activity!!.packageName, 0).versionCode
                    )
                    val mainExpansionFile = File(root, fileName)
                    if (!mainExpansionFile.exists()) {
                        retVal = false
                    }
                } catch (e: Exception) {
                    Logging.logErrorWithException(logTag, "Exception while looking for expansion file", e)
                    retVal = false
                }

                retVal
            }
        } else {
            false
        }
    }

    /**
     * Critical implementation detail. In onServiceConnected we create the
     * remote service and marshaler. This is how we pass the client information
     * back to the service so the client can be properly notified of changes. We
     * must do this every time we reconnect to the service.
     */
    override fun onServiceConnected(m: Messenger) {
        Logging.log(logTag, "onServiceConnected")
        mDownloaderClientStub?.let {
            DownloaderServiceMarshaller.CreateProxy(m).onClientUpdated(it.messenger)
        }
    }

    override fun onDownloadStateChanged(newState: Int) {
        Logging.log(logTag, "onDownloadStateChanged($newState)")

        // The label changes only while the fragment is attached to an activity.
        activity?.let {
            downloadingTextView.setText(Helpers.getDownloaderStringResourceIDFromState(newState))
        }

        // Only STATE_COMPLETED does anything beyond logging. Failures and pauses leave the
        // fragment on screen, showing the state text set above.
        when (newState) {
            IDownloaderClient.STATE_IDLE -> Logging.log(logTag, "STATE_IDLE")
            IDownloaderClient.STATE_FAILED -> Logging.log(logTag, "STATE_FAILED")
            IDownloaderClient.STATE_FAILED_CANCELED -> Logging.log(logTag, "STATE_FAILED_CANCELED")
            IDownloaderClient.STATE_FAILED_FETCHING_URL -> Logging.log(logTag, "STATE_FAILED_FETCHING_URL")
            IDownloaderClient.STATE_FAILED_UNLICENSED -> Logging.log(logTag, "STATE_FAILED_UNLICENSED")
            IDownloaderClient.STATE_PAUSED_BY_REQUEST -> Logging.log(logTag, "STATE_PAUSED_BY_REQUEST")
            IDownloaderClient.STATE_PAUSED_ROAMING -> Logging.log(logTag, "STATE_PAUSED_ROAMING")
            IDownloaderClient.STATE_PAUSED_SDCARD_UNAVAILABLE -> Logging.log(
                logTag,
                "STATE_PAUSED_SDCARD_UNAVAILABLE"
            )
            IDownloaderClient.STATE_COMPLETED -> {
                Logging.log(logTag, "STATE_COMPLETED")
                // Forces the bar to full, because the last progress callback may have reported
                // less than 100.
                downloadingProgress.progress = 100
                onComplete()
            }
            IDownloaderClient.STATE_FETCHING_URL -> Logging.log(logTag, "STATE_FETCHING_URL")
            IDownloaderClient.STATE_DOWNLOADING -> Logging.log(logTag, "STATE_DOWNLOADING")
            IDownloaderClient.STATE_CONNECTING -> Logging.log(logTag, "STATE_CONNECTING")
            IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION -> Logging.log(
                logTag,
                "STATE_PAUSED_NEED_CELLULAR_PERMISSION"
            )
            IDownloaderClient.STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION -> Logging.log(
                logTag,
                "STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION"
            )
        }
    }


    override fun onDownloadProgress(progress: DownloadProgressInfo) {
        // Float division keeps fractions: 37,500,000 of 150,000,000 bytes gives 0.25 × 100 = 25.
        // Integer division would give 0 for any partial download. If both values are 0, the result
        // is NaN and toInt gives 0.
        val progressInt = (progress.mOverallProgress.toFloat() / progress.mOverallTotal.toFloat() * 100.0f).toInt()
        downloadingProgress.progress = progressInt
    }

}
