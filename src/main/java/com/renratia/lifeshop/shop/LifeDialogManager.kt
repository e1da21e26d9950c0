/*
 * Keeps one LifeDialog at a time on screen through a lazily created shared instance. showDialog
 * refuses a new dialog while one is marked as showing, unless force is set. Otherwise it hides the
 * old dialog without animation, then builds and shows the new one with a close listener. When that
 * dialog reports it closed, the manager resets its state first and then notifies the caller's
 * listener. The isShowingDialog flag, the dialog reference, currentDialog and dialogListener are
 * shared state that showDialog and hideDialog keep in step.
 */
package com.renratia.lifeshop.shop

import android.app.Activity
import com.renratia.lifeshop.shop.dialogs.AnimationType
import com.renratia.lifeshop.shop.dialogs.DialogType
import com.renratia.lifeshop.shop.dialogs.LifeDialog
import com.renratia.lifeshop.shop.dialogs.LifeDialogClosedListener
import com.renratia.lifeshop.utils.logDebug
import java.util.concurrent.atomic.AtomicBoolean

class LifeDialogManager {

    companion object{

        private const val TAG = "LifeDialogManager"

        @Volatile private var instance: LifeDialogManager? = null

        fun getInstance(): LifeDialogManager {
            return instance ?: synchronized(this) {
                instance ?: LifeDialogManager().also { instance = it }
            }
        }
    }

    private var dialog: LifeDialog? = null

    private val isShowingDialog = AtomicBoolean(false)

    private var dialogListener: LifeDialogListener? = null

    private var currentDialog = DialogType.NONE

    fun showDialog(activity: Activity,
                   type: DialogType,
                   animationType: AnimationType,
                   force: Boolean = false,
                   listener: LifeDialogListener? = null){

        logDebug(TAG, "showDialog(activity, $type, $animationType, $force, listener)")

        // getAndSet checks the flag and claims it in one atomic step, so two non-forced calls
        // cannot both get past this point; with force the flag stays true and execution continues.
        if(isShowingDialog.getAndSet(true) && !force){
            logDebug(TAG, "LifeDialog is already showing, will abort.")
            return
        }

        // Any previous dialog is hidden without animation before the new one is built; hiding
        // clears the flag, so it is set again for the new dialog.
        if(dialog != null) hideDialog(animationType = AnimationType.NONE)
        isShowingDialog.set(true)

        currentDialog = type

        dialogListener = listener

        val tmpDialog = LifeDialog(activity, type, animationType)

        // The state is reset before the caller's listener runs, so that listener can show another
        // dialog without being rejected.
        tmpDialog.setLifeDialogClosedListener(object: LifeDialogClosedListener{
            override fun onLifeDialogClosed() {
                hideDialog()
                dialogListener?.onLifeDialogClosed()
            }
        })

        tmpDialog.show()

        dialog = tmpDialog

    }

    /**
     * Clears the flag and drops the dialog reference. A held dialog is hidden even when the flag
     * was already false, but currentDialog is reset only when a dialog was marked as showing.
     */
    private fun hideDialog(animationType: AnimationType? = null){
        if(!isShowingDialog.getAndSet(false)){
            logDebug(TAG, "Dialog is not shown, will not call hide dialog")
            dialog?.hide(animationType)
            dialog = null
            return
        }

        dialog?.hide(animationType)
        currentDialog = DialogType.NONE
        dialog = null

    }

    /**
     * Dismisses any dialog at once, without animation, and never calls the caller's listener.
     */
    fun clearDialog(){
        hideDialog(animationType = AnimationType.NONE)
    }

}
