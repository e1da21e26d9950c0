/*
 * Receipt object whose Moshi keys match the property names: Store, TransactionID and Payload.
 */
package com.renratia.lifeshop.model

import com.squareup.moshi.Json

class ProductReceipt(
    @Json (name = "Store") val Store: String,
    @Json (name = "TransactionID") val TransactionID: String,
    @Json (name = "Payload") val Payload: Payload
)
