/*
 * Immutable value holding one required Boolean, hasUpdates, compared by value.
 */
package com.renratia.lifeshop.events

data class ShopShouldCloseEvent(val hasUpdates: Boolean)
