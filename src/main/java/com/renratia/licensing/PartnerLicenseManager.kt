package com.renratia.licensing

import android.app.Activity

/**
 * A partner store's licence check, created by the class name that the manifest meta-data
 * com.renratia.licensing.classname gives.
 */
interface PartnerLicenseManager {
    /**
     * The manager's only lifecycle hook. It is handed the activity being destroyed.
     */
    fun onDestroy(activity: Activity)
}
