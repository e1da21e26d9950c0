/*
 * Pairs a payload's JSON text with its signature; either may be null.
 */
package com.renratia.lifeshop.model

data class NullableGooglePayload(
        val json: String?,
        val signature: String?
)
