/*
 * Builds a Price from an Amazon marketplace and a price string. The marketplace, read as an ISO
 * 3166 country code, picks the currency, and the first number in the string becomes micros; the
 * raw string is kept as the formatted text.
 */
package com.renratia.lifeshop.iap

import com.renratia.lifeshop.extensions.toDouble
import com.renratia.lifeshop.utils.logError
import java.util.Currency
import java.util.Locale
import java.util.regex.Matcher
import java.util.regex.Pattern
import kotlin.math.roundToLong

val DEFAULT_PRICE_MICROS = 0L
// Named holder for the TAG below; the parser itself is top-level functions.
private object AmazonPriceParser
private val TAG = AmazonPriceParser::class.java.simpleName
var MICROS_MULTIPLIER = 1000000L
    private set
var DEFAULT_CURRENCY_CODE = "NO_CODE"
    private set

/**
 * Finds the first run that starts with a digit and goes on through digits, dots, commas and
 * whitespace, so "$1,299.99" yields "1,299.99".
 */
val amazonpriceRegex = Pattern.compile("(\\d+[[\\.,\\s]\\d+]*)")

fun parseAmazonPrice(market: String, price: String): Price {
    val currencyCode: String = getCurrencyCode(market)
    val priceAmountMicros: Long = getPriceAmountMicros(price)
    return Price(priceAmountMicros, currencyCode, price)
}

private fun getPriceAmountMicros(price: String): Long {
    if (price.isEmpty()) {
        return DEFAULT_PRICE_MICROS
    }
    val matcher: Matcher = amazonpriceRegex.matcher(price)
    if (!matcher.find()) {
        return DEFAULT_PRICE_MICROS
    }
    val numberString = matcher.group(0)
    // Parsed with a locale built from only the device's default language, so that language decides
    // how separators in the matched text are read.
    val amount = numberString!!.toDouble(Locale(Locale.getDefault().getLanguage()))
    // A price of 0.99 becomes 990000 micros, rounded to the nearest micro.
    return (amount * MICROS_MULTIPLIER).roundToLong()
}

private fun getCurrencyCode(marketPlace: String): String {
    if (marketPlace.isEmpty()) {
        return DEFAULT_CURRENCY_CODE
    }
    return try {
        // A country such as "US" gives "USD"; an unsupported code throws, which falls back to
        // DEFAULT_CURRENCY_CODE.
        val currency: Currency = Currency.getInstance(Locale("", marketPlace))
        currency.currencyCode
    } catch (e: IllegalArgumentException) {
        logError(
            TAG,
            "locale's country: " + marketPlace + " is not a supported ISO 3166 country. "
        )
        DEFAULT_CURRENCY_CODE
    }
}
