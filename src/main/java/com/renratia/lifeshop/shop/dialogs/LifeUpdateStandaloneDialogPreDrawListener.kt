/*
 * One-shot pre-draw hook for the standalone dialog: just before the next draw it hides the dialog,
 * starts its fade-in, and then unregisters itself so later frames skip this step. Returning true
 * lets that frame draw.
 */
package com.renratia.lifeshop.shop.dialogs

import android.view.View
import android.view.ViewTreeObserver
import com.renratia.lifeshop.utils.logDebug

class LifeUpdateStandaloneDialogPreDrawListener(
    private val receiver: View,
    private val vto: ViewTreeObserver,
    private val standaloneDialog: LifeUpdateStandaloneDialog ) : ViewTreeObserver.OnPreDrawListener {

    override fun onPreDraw(): Boolean {
        receiver.apply {
            // Alpha is set to zero first so that no frame shows the dialog at full opacity before
            // the fade-in starts.
            standaloneDialog.dialog.alpha = 0f
            standaloneDialog.dialog.invalidate()
            standaloneDialog.dialog.requestLayout()
            logDebug("Animation", "Will animate fade in")
            standaloneDialog.animateFadeIn()
            // The captured observer may have been replaced; fall back to the view's current one
            if(vto.isAlive) {
                vto.removeOnPreDrawListener(this@LifeUpdateStandaloneDialogPreDrawListener)
            } else {
                viewTreeObserver.removeOnPreDrawListener(this@LifeUpdateStandaloneDialogPreDrawListener)
            }
        }
        return true
    }

}
