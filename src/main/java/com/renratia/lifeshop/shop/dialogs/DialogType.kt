package com.renratia.lifeshop.shop.dialogs

/**
 * The messages a LifeDialog shows; NONE is LifeDialogManager's "no dialog".
 */
enum class DialogType {
    /**
     * Any type other than OFFLINE shows the purchase-error texts in LifeDialog.
     */
    NONE, OFFLINE, PURCHASE_ERROR
}
