/*
 * Carries one success flag, and events with the same flag are equal.
 */
package com.renratia.lifeshop.events

data class OnShopStartedEvent(val success: Boolean)
