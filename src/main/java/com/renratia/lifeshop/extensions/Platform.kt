package com.renratia.lifeshop.extensions

/** The store this build sells through, from the string resource `platform`. */
enum class Platform {
    /**
     * MOCK pairs with no store of its own.
     */
    GOOGLE, AMAZON, SAMSUNG, MOCK
}
