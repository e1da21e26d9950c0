/*
 * Request needing only productId; applicationId and store fall back to fixed defaults.
 */
package com.renratia.lifeshop.model

data class RegisterStandaloneRequest(
    val productId: String,
    val applicationId: String = "com.renratia.tocalifeworld",
    val store: String = "toca"
)
