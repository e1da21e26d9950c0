/*
 * Bundles a map entry's name, price text, background URL and its list of MapLocationModel entries.
 */
package com.renratia.lifeshop.model

/**
 * When callers omit them, packId defaults to an empty string and state defaults to IAPState.none.
 */
data class MapItemModel(
    val packId: String = "",
    val name: String,
    val state: IAPState = IAPState.none,
    val formattedPrice: String,
    val backgroundUrl: String,
    val locations: List<MapLocationModel>
)
