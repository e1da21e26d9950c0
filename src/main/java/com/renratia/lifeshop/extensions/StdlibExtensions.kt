/*
 * Parses a string as a Double, trying the given locale's format first, then the default locale's,
 * then plain Kotlin parsing.
 */
package com.renratia.lifeshop.extensions

import com.renratia.lifeshop.utils.logDebug
import java.text.NumberFormat
import java.text.ParseException
import java.util.Locale

fun String.toDouble(locale: Locale): Double {
    try {
        // NumberFormat reads only a leading number, so "12abc" yields 12.0.
        return NumberFormat.getInstance(locale).parse(this).toDouble()
    } catch (nfe: ParseException) {
        logDebug("wtf", "Failed to parse $this for locale country: ${locale.country}, lang: ${locale.language}")
        try {
            return NumberFormat.getInstance(Locale.getDefault()).parse(this).toDouble()
        } catch (nfe2: ParseException) {
            try {
                return this.toDouble()
            } catch (nfe3: NumberFormatException) {
                // All three parses failed, so the result falls back to 0.0.
                return 0.0
            }
        }
    }
}
