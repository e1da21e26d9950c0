/*
 * Holds x and y floats plus an integer rotation, and is Serializable for Java serialization.
 */
package com.renratia.lifeshop.model

import java.io.Serializable

data class MapPriceTag(
    val x: Float,
    val y: Float,
    val rotation: Int,
) : Serializable
