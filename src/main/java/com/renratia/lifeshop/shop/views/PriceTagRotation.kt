package com.renratia.lifeshop.shop.views

/** The corner of a map price tag's box where the tag sits. */
enum class PriceTagRotation {
    /**
     * Four corners only; a tag has no centred placement.
     */
    TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT
}
