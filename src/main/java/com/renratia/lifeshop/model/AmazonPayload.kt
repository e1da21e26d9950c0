/*
 * Amazon purchase data carried as a Payload: receipt, user, sandbox flag.
 */
package com.renratia.lifeshop.model

data class AmazonPayload(
    val receiptId: String,
    val userId: String,
    val isSandbox: Boolean
) : Payload()
