/*
 * Describes one location with its pack id, image URL, x and y floats, price text, IAPState and
 * MapPriceTag, all of which must be supplied.
 */
package com.renratia.lifeshop.model

data class MapLocationModel(
    val packId: String,
    val imageUrl: String,
    val x: Float,
    val y: Float,
    val formattedPrice: String,
    val state: IAPState,
    val pricetag: MapPriceTag
)
