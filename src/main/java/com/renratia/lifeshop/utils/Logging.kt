package com.renratia.lifeshop.utils

import com.renratia.Logging

/* The shop's log calls, passed on to the app's shared com.renratia.Logging. */

fun logDebug(tag: String, message: String) = Logging.log(tag, message)

/**
 * Each level passes the caller's tag through unchanged.
 */
fun logWarning(tag: String, message: String) = Logging.logWarning(tag, message)

fun logError(tag: String, message: String) = Logging.logError(tag, message)
