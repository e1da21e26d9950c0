/*
 * Holds mutable active and inactive URL strings, and implements java.io.Serializable so instances
 * can go through Java serialization.
 */
package com.renratia.lifeshop.model

import java.io.Serializable

data class MapBackgroundUrls(
    var active: String,
    var inactive: String
) : Serializable
