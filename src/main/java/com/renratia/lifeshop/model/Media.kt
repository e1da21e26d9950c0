/*
 * Describes a media item by its id, its MediaType and a mutable url.
 */
package com.renratia.lifeshop.model

import java.io.Serializable

/**
 * When omitted, heightRatio defaults to 0.7f and backgroundColor defaults to "#ffffff".
 */
data class Media(
    val id: Int,
    val type: MediaType,
    var url: String,
    val heightRatio: Float = 0.7f,
    val backgroundColor: String = "#ffffff"
) : Serializable {
}
