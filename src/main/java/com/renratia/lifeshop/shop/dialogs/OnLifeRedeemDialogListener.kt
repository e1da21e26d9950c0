package com.renratia.lifeshop.shop.dialogs

/**
 * Told by LifeRedeemResultDialog when the user taps its OK button.
 */
interface OnLifeRedeemDialogListener {
    /**
     * The dialog stays on screen; the listener takes it down if it should go.
     */
    fun onHideDialog()
}
