package com.renratia.lifeshop.shop

/** Told by LifeDialogManager when the dialog it showed has closed. */
interface LifeDialogListener {
    fun onLifeDialogClosed()
}
