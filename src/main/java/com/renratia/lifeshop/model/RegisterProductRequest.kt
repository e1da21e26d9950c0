/*
 * Request body for a product receipt, with Moshi keys matching property names; only sku and
 * receipt have no default.
 */
package com.renratia.lifeshop.model

import com.squareup.moshi.Json

data class RegisterProductRequest(
    @Json(name = "productId") val productId: String? = null,
    @Json(name = "sku") val sku: String,
    @Json(name = "receipt") val receipt: ProductReceipt,
    @Json(name = "applicationId") val applicationId: String = "com.renratia.tocalifeworld"
)
