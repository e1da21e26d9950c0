package com.renratia.lifeshop.ui.shop.transitions

/** Whether a ScaleTransition brings a view in or takes it out. */
enum class Type {
    /**
     * Two values; a ScaleTransition is always one or the other.
     */
    ENTER, EXIT
}
