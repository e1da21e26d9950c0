/*
 * Holds a receipt's store, transaction id and payload, each possibly null.
 */
package com.renratia.lifeshop.model

data class NullableGoogleOriginal(
        val Store: String?,
        val TransactionID: String?,
        val Payload: NullableGooglePayload?
)
