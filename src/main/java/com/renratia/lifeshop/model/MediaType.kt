package com.renratia.lifeshop.model

/**
 * Kind of a pack's media item; lowercase names match the serialized values, unknown covers anything else.
 */
enum class MediaType {
    /**
     * Renaming a constant breaks its match with the serialized value.
     */
    thumbnail, widethumbnail, screenshot, video, unknown
}
