/*
 * Pairs an integer code with a result string; both take part in equality.
 */
package com.renratia.lifeshop.events

data class OnRedeemResult(val code: Int, val result: String)
