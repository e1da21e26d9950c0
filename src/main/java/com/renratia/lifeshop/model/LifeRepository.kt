package com.renratia.lifeshop.model

import java.io.IOException

/**
 * Wraps any exception from the call in a Failure whose IOException carries errorMessage and the
 * original cause.
 */
internal suspend fun <T : Any> safeApiCall(call: suspend () -> LifeServerResult<T>, errorMessage: String) = try {
    call()
} catch (e: Exception) {
    Failure(IOException(errorMessage, e))
}
