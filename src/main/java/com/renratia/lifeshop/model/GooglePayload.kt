/*
 * Google purchase data carried as a Payload: JSON text plus signature.
 */
package com.renratia.lifeshop.model

data class GooglePayload(
    val json: String,
    val signature: String
) : Payload()
