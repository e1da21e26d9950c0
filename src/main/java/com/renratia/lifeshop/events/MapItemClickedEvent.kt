/*
 * Carries a pack id, its PackType and a float x, y position.
 */
package com.renratia.lifeshop.events

import com.renratia.lifeshop.model.PackType

data class MapItemClickedEvent(
    val packId: String,
    val packType: PackType,
    val x: Float,
    val y: Float
)
