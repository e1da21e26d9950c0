package com.renratia.lifeshop.shop.dialogs

/**
 * How a LifeDialog enters and leaves the screen.
 */
enum class AnimationType {
    /**
     * NONE adds and removes the overlay at once; SLIDE_UP moves the card one screen height.
     */
    NONE, SLIDE_UP
}
