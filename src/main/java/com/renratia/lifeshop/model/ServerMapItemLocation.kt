/*
 * One placed point on a map, with x/y coordinates and a price tag; only imageUrl can be
 * reassigned.
 */
package com.renratia.lifeshop.model

import java.io.Serializable

data class ServerMapItemLocation(
    val packId: String,
    var imageUrl: String,
    val x: Float,
    val y: Float,
    val pricetag: MapPriceTag
): Serializable
