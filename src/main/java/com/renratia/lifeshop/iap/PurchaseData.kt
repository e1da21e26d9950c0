/*
 * Holds one store purchase as immutable values; PurchaseSuccess always carries one as its receipt,
 * while PurchaseFailed may carry one or null.
 */
package com.renratia.lifeshop.iap

import com.renratia.lifeshop.model.Payload

data class PurchaseData(
    val orderId: String,
    val productId: String,
    val purchaseTime: Long,
    val purchaseToken: String,
    val purchaseState: PurchaseState,
    val packageName: String,
    val developerPayload: String,
    val original: String,
    val payload: Payload,
    val fulfilled: Boolean
)
