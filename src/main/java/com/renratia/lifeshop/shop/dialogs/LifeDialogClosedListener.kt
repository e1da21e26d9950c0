package com.renratia.lifeshop.shop.dialogs

/**
 * Told by a LifeDialog when the user has closed it.
 */
interface LifeDialogClosedListener {
    /**
     * Called right after hide starts, so the overlay may still be sliding out.
     */
    fun onLifeDialogClosed()
}
