/*
 * Pack metadata whose name, type and description are fixed, while the three counts stay mutable.
 */
package com.renratia.lifeshop.model

import java.io.Serializable

data class ShopItemMetadata(
    val name: String,
    val type: PackType,
    val description: String,
    var districts: Int,
    var locations: Int,
    var characters: Int
): Serializable
