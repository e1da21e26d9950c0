package com.renratia.lifeshop.iap

/**
 * State of a store purchase as the managers map it from each store's own values.
 */
enum class PurchaseState {
    /**
     * A receipt found in the purchase history is always mapped to PURCHASED.
     */
    PURCHASED, CANCELED, PENDING, UNKNOWN
}
