/*
 * Holds parsed purchase fields, from order id to service, all nullable.
 */
package com.renratia.lifeshop.model

data class NullableGoogleParsed(
        val orderId: String?,
        val packageName: String?,
        val productId: String?,
        val purchaseToken: String?,
        val service: String?
)
