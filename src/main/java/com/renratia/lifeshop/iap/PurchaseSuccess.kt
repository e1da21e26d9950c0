package com.renratia.lifeshop.iap

/**
 * PurchaseSuccess is returned when a purchase process succeeded.
 *
 * @param [response] Response code from the store
 * @param [storeName] Name of the store that handled the purchase
 * @param [receipt] Data of the completed purchase, e.g. purchaseToken, productId
 */
data class PurchaseSuccess(
    val response: PurchaseResponseCodes,
    val storeName: String,
    val receipt: PurchaseData
) : PurchaseResult()
