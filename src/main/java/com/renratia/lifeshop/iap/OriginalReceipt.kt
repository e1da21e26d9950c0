/*
 * Holds a receipt's fields and maps its numeric state: 1 becomes CANCELED, while 0 and any other
 * value, such as 2, become PURCHASED.
 */
package com.renratia.lifeshop.iap

data class OriginalReceipt(
    val orderId: String,
    val packageName: String,
    val productId: String,
    val purchaseTime: Long,
    val purchaseState: Int,
    val purchaseToken: String
) {

    fun parsedPurchaseState(): PurchaseState {
        return when (purchaseState) {
            0 -> PurchaseState.PURCHASED
            1 -> PurchaseState.CANCELED
            else -> PurchaseState.PURCHASED
        }
    }
}
