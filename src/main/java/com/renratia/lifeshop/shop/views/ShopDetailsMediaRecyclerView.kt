/*
 * RecyclerView for detail-screen media whose item spacing comes from a single
 * DetailMediaItemDecoration. That decoration is built from a top margin given by the caller and a
 * fixed bottom-margin dimension.
 */
package com.renratia.lifeshop.shop.views

import android.content.Context
import android.util.AttributeSet

import androidx.recyclerview.widget.RecyclerView

import com.renratia.lifeshop.R

class ShopDetailsMediaRecyclerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : RecyclerView(
    context,
    attrs,
    defStyleAttr
) {

    private val regularMargin: Int = resources.getDimensionPixelOffset(R.dimen.detail_screenshots_margin_bottom)

    fun updateTopMargin(topMargin: Int) {
        // Clearing every existing decoration first keeps repeated calls from stacking their
        // offsets.
        while (itemDecorationCount > 0) {
            removeItemDecorationAt(0)
        }
        addItemDecoration(DetailMediaItemDecoration(topMargin, regularMargin))
        invalidate()
        requestLayout()
    }
}
