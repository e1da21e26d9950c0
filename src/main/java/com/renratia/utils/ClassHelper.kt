/*
 * Reflectively creates an instance of a named class through its no-argument constructor and casts
 * it to the requested type. It logs and returns null on any failure, including a missing class or
 * a type mismatch.
 */
package com.renratia.utils

import com.renratia.Logging

fun <T> loadInstance(className: String, type: Class<T>): T? {
    return try {
        val c = Class.forName(className)
        type.cast(c.newInstance())
    } catch (e: Exception) {
        Logging.logErrorWithException("ClassHelper",
                "Exception while instantiating Partner Licensing Class for classname: $className. Exception: ${e.message}",
                e
        )
        null
    }
}
