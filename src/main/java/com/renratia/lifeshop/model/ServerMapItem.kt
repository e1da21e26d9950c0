/*
 * Describes one map: its display name, background, placed locations and an optional pack id.
 */
package com.renratia.lifeshop.model

import java.io.Serializable

data class ServerMapItem (
    val packId: String?,
    val displayName: String,
    val background: MapBackgroundUrls,
    val locations: List<ServerMapItemLocation>
) : Serializable
