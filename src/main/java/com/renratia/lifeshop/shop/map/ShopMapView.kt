/*
 * RecyclerView subclass whose constructors all run an initialize hook once, with defStyleRes 0,
 * and which exposes an aspect-ratio constant through its companion object.
 */
package com.renratia.lifeshop.shop.map

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.RecyclerView

/***
 * ShopMapView special RecyclerView
 */
class ShopMapView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : RecyclerView(context, attrs, defStyleAttr) {

    companion object {
        private val TAG = ShopMapView::class.java.simpleName
        const val ASPECT_RATIO = 0.6718f
    }
    private var isInitialized = false

    init {
        initialize(context, attrs, defStyleAttr, 0)
    }

    /**
     * Public and callable again after construction; the init block is its only caller here.
     */
    fun initialize(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0, defStyleRes: Int = 0) {
    }
}
