/*
 * Immutable value holding one required Boolean flag, compared by value.
 */
package com.renratia.lifeshop.events

data class ShopShouldUpdate(val flag: Boolean)
