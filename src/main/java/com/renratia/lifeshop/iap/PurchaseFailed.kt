package com.renratia.lifeshop.iap

/**
 * PurchaseFailed is returned when a purchase process has failed.
 *
 * @param [errorCode] Error code from the purchase process
 * @param [storeName] Name of the store that handled the purchase
 * @param [message] Possible description of the failure from the store
 * @param [receipt] Purchase data related to the failure, if any
 */
data class PurchaseFailed(
    val errorCode: PurchaseResponseCodes,
    val storeName: String,
    val message: String,
    val receipt: PurchaseData? = null
) : PurchaseResult()
