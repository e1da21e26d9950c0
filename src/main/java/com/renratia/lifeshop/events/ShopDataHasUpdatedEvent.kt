/*
 * Immutable value with one Boolean flag, which defaults to true when omitted.
 */
package com.renratia.lifeshop.events

data class ShopDataHasUpdatedEvent(val flag: Boolean = true)
