/*
 * Wraps a single color string in a data class, so two items with the same string compare equal.
 */
package com.renratia.lifeshop.model

data class MapItem(
    val color: String
)
