/*
 * Holds the server's shop payload as three required lists, map, packs and categories; it is
 * serializable and marked for a generated Moshi adapter.
 */
package com.renratia.lifeshop.model

import com.squareup.moshi.JsonClass

import java.io.Serializable

@JsonClass(generateAdapter = true)
data class LifeShopServerContent(
    val map: List<ServerMapItem>,
    val packs: List<LifeShopServerItem>,
    val categories: List<LifeShopCategory>
) : Serializable
