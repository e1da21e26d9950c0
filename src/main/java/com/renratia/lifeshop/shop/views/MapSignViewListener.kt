package com.renratia.lifeshop.shop.views

/** Told of a click on a map sign, at raw screen coordinates. */
interface MapSignViewListener {
    /**
     * These are raw coordinates, not relative to the sign view.
     */
    fun onMapSignViewClick(x: Float, y: Float)
}
