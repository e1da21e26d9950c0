package com.renratia.lifeshop.utils

/**
 * How a detail view was reached, handed to ShopItemDetailsFragment as JSON (through jsonparser)
 * with its type as a separate string.
 */
enum class TransitionType { FROM_STOREITEM, FROM_DETAIL, FROM_MAP, NONE }

/** A view's place and size in window pixels. */
data class ViewTransitionParam(val x: Int, val y: Int, val w: Int, val h: Int)

/**
 * Sealed, so a when over the subclasses covers every case.
 */
sealed class TransitionParams {
    /**
     * Each subclass fixes its type, which travels beside the JSON as a separate string.
     */
    abstract val type: TransitionType
}

/** From a row's item image to the details. */
data class ListToDetailParams(val imageParams: ViewTransitionParam) : TransitionParams() {
    override val type get() = TransitionType.FROM_STOREITEM
}

/** From one detail view to another. */
data class DetailToDetailParams(val imageParams: ViewTransitionParam) : TransitionParams() {
    override val type get() = TransitionType.FROM_DETAIL
}

/** From a price tag on the map to the details. */
data class MapToDetailParam(val originParam: ViewTransitionParam) : TransitionParams() {
    override val type get() = TransitionType.FROM_MAP
}

/**
 * Carries no view position at all, unlike the other three.
 */
class NoParams : TransitionParams() {
    override val type get() = TransitionType.NONE
}
