/*
 * Describes one store product, pairing its SKU and title with a Price.
 */
package com.renratia.lifeshop.iap

data class IAPProductInfo(
    val sku: String,
    val description: String?,
    val price: Price,
    val title: String,
    val iconUrl: String? = null
)
