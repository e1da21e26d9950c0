package com.renratia.lifeshop.shop.views

/** Told of a click on a map price tag, at the button's centre in window pixels. */
interface PriceTagListener {
    /**
     * The listener gets the same point for every tap on the tag, not where the finger landed.
     */
    fun onPriceTagClicked(x: Float, y: Float)
}
