/*
 * Wraps one token string; as a data class it is compared by value.
 */
package com.renratia.lifeshop.model

data class TokenResponse(val token: String)
