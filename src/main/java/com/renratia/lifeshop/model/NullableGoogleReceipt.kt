/*
 * Groups a receipt's original and parsed parts, either of which may be missing.
 */
package com.renratia.lifeshop.model

data class NullableGoogleReceipt(
        val original: NullableGoogleOriginal?,
        val parsed: NullableGoogleParsed?
)
