package com.renratia.lifeshop.shop

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/** Spacing of a category row: the first item gets the left margin, every item a right margin. */
class ShopItemListMargins(private val left: Int, private val horizontal: Int) : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        // A view being removed has position -1 (NO_POSITION) and gets only the right margin. Every
        // item, the last included, gets a right margin.
        if (parent.getChildAdapterPosition(view) == 0) {
            outRect.left = left
        }
        outRect.right = horizontal
    }
}
