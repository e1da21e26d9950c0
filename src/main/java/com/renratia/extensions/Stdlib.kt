/*
 * Report whether a string parses as Int or Double by attempting the parse and catching
 * NumberFormatException.
 */
package com.renratia.extensions

/**
 * Values outside Int range, such as "2147483648", return false.
 */
fun String.isInteger(): Boolean {
    try {
        Integer.parseInt(this)
        return true
    } catch (e: NumberFormatException) {
        return false
    }
}

fun String.isDouble(): Boolean {
    try {
        java.lang.Double.parseDouble(this)
        return true
    } catch (e: NumberFormatException) {
        return false
    }
}
