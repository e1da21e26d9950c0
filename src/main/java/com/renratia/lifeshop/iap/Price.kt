/*
 * Carries a price as micros, a currency code and display text.
 */
package com.renratia.lifeshop.iap

data class Price(
    val priceMicros: Long,
    val currency: String,
    val formatted: String
)
