/*
 * A RecyclerView that, in every constructor path, adds a ShopItemListMargins decoration built from
 * two dimension resources, a left list margin and a horizontal item margin, converted to whole
 * pixels.
 */
package com.renratia.lifeshop.shop

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.RecyclerView
import com.renratia.lifeshop.R

class ShopRecyclerView @JvmOverloads constructor(mContext: Context, attrs: AttributeSet? = null, defStyle: Int = 0)
    : RecyclerView(mContext, attrs, defStyle){

    init {
        addItemDecoration(ShopItemListMargins(
            mContext.resources.getDimensionPixelOffset(R.dimen.shop_left_list_margin),
            mContext.resources.getDimensionPixelOffset(R.dimen.shop_item_horizontal_margin)
        ))
    }
}
