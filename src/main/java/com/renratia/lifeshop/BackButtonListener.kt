package com.renratia.lifeshop

/** Told of the back key by ShopActivity; returns true when it consumed the press. */
interface BackButtonListener {
    fun onBackButtonPressed(): Boolean
}
