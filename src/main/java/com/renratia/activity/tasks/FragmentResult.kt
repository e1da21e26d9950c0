package com.renratia.activity.tasks

import com.renratia.TocaConfiguration

/** What a start-up step reports to its host when it is done. */
open class FragmentResult

class PermissionsComplete : FragmentResult()

class LicenseComplete : FragmentResult()

class ExpansionComplete : FragmentResult()

/** The host of the start-up steps; each step reports here when it is done. */
interface OnFragmentResultListener {
    /**
     * Called once per finished step. Any result other than Error moves on to the next step.
     */
    fun onFragmentComplete(result: FragmentResult)
}

/** Google's licence check runs on the Google Play build only. */
fun computeShouldCheckGoogleLicense(): Boolean =
        TocaConfiguration.platform == TocaConfiguration.Platform.GooglePlay
