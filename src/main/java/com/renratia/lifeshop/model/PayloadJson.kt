/*
 * Holds receipt details, all optional, each defaulting to null when omitted.
 */
package com.renratia.lifeshop.model

data class PayloadJson(
    val receiptId: String? = null,
    val userId: String? = null,
    val isSandbox: Boolean? = null,
    val json: String? = null,
    val signature: String? = null
)
