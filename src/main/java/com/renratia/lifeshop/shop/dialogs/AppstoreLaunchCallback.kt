/*
 * Parental lock callback: it opens the url in the app store when the lock passes, and it
 * re-enables clicks on the dialog either way.
 */
package com.renratia.lifeshop.shop.dialogs

import android.content.Intent
import android.net.Uri
import com.renratia.lifeshop.extensions.Platform
import com.renratia.lifeshop.extensions.getCurrentTocaPlatform
import com.renratia.lifeshop.shop.views.ParentalLockDialog

internal class AppstoreLaunchCallback (
    private val dialog: ParentalLockDialog,
    private val standaloneDialog: LifeUpdateStandaloneDialog,
    private val url: String
) : Function1<Boolean, Unit> {
    override fun invoke(lockPassed: Boolean) {
        if(lockPassed) {
            Intent(Intent.ACTION_VIEW).apply {
                data = Uri.parse(url)
                if (getCurrentTocaPlatform(dialog.activity) == Platform.GOOGLE) {
                    setPackage("com.android.vending")
                }
                dialog.activity.startActivity(this)
            }
        }

        // This runs on both outcomes, so a failed or cancelled lock check still lets the dialog
        // accept clicks again.
        standaloneDialog.canAcceptClicks.set(true)

    }
}
