package com.renratia.lifeshop.shop.dialogs

/**
 * What LifePurchaseResultDialog shows: the purchase is loading, has succeeded or has failed.
 */
enum class PurchaseState {
    /**
     * Three states only; no value stands for an idle or dismissed dialog.
     */
    LOADING, SUCCESS, FAILED
}
