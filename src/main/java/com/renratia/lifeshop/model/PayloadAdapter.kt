/*
 * Moshi adapter converting between the flat PayloadJson shape and the Payload subtypes, so Amazon
 * and Google payloads share one JSON form.
 */
package com.renratia.lifeshop.model

import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson

class PayloadAdapter {
    @FromJson
    fun fromJson(json: PayloadJson): Payload {
        val receiptId = json.receiptId
        val userId = json.userId
        val isSandbox = json.isSandbox
        val gJson = json.json
        val signature = json.signature
        // Amazon fields are checked first, so input holding both full sets becomes AmazonPayload;
        // input with neither full set throws and fails the parse.
        return if (receiptId != null && userId != null && isSandbox != null) {
            AmazonPayload(receiptId, userId, isSandbox)
        } else if (gJson != null && signature != null) {
            GooglePayload(gJson, signature)
        } else {
            throw IllegalArgumentException("Failed to parse payload")
        }
    }

    @ToJson
    fun toJson(payload: Payload): PayloadJson {
        // This when has no else branch, so the compiler requires these two subtypes to cover every
        // Payload.
        return when (payload) {
            is AmazonPayload ->
                PayloadJson(payload.receiptId, payload.userId, payload.isSandbox)
            is GooglePayload ->
                PayloadJson(json = payload.json, signature = payload.signature)
        }
    }
}
