/*
 * Serializable data class describing one shop pack: its ids, SKUs, type, state, metadata, child
 * packs and media, with price and label fields filled in later.
 */
package com.renratia.lifeshop.model

import java.io.Serializable

/**
 * productId, state and both price strings are mutable after construction; the prices start empty
 * and infoModel starts as InfoLabelViewModel(0, 0, 0).
 */
data class LifeShopServerItem(
    val packId: String,
    var productId: String,
    val sku: String,
    val baselineSku: String,
    val type: IAPType,
    var state: IAPState,
    val metadata: ShopItemMetadata,
    val childPacks: List<String>,
    val medias: List<Media>,
    val thumbnails: List<Media>,
    val requiredVersion: Int,
    val priority: Int,
    var formattedPrice: String = "",
    var baselinePrice: String = "",
    var infoModel: InfoLabelViewModel = InfoLabelViewModel(0, 0, 0)
): Serializable
