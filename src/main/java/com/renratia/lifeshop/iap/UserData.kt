/*
 * Pairs a market string with a user ID as one immutable value.
 */
package com.renratia.lifeshop.iap

data class UserData(
    val market: String,
    val userId: String
)
