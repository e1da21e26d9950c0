package com.renratia.lifeshop.shop.views

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/** Screenshot list spacing: room above the first screenshot, a margin below each. */
class DetailMediaItemDecoration(private val top: Int, private val bottom: Int) : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        // Only adapter position 0 gets top; a view being removed reports NO_POSITION and gets
        // none.
        if (parent.getChildAdapterPosition(view) == 0) {
            outRect.top = top
        }
        // Every item, the last one included, gets the bottom margin.
        outRect.bottom = bottom
    }
}
