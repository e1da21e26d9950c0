/*
 * Carries a single flag, hasUpdates, as this event's only payload.
 */
package com.renratia.lifeshop.events

data class OnShopClosedEvent(val hasUpdates: Boolean)
