/*
 * Shows shop items as cards in a RecyclerView. It uses the wide shop_item_mega layout when the
 * adapter's type is multipack and shop_item_mini for every other type. onBindViewHolder passes
 * each item, its position, the adapter's row number and the click callback into ViewHolder.bind.
 * bind loads the thumbnail with Glide and sets the state badge, label, info labels and price text,
 * then installs a click handler. A click first posts a sound event on storeBus and then calls the
 * listener with a ProductClickedEvent. setData swaps in a new list and rebinds all rows.
 */
package com.renratia.lifeshop.ui.shop

import android.view.View
import android.view.ViewGroup

import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.renratia.lifeshop.R
import com.renratia.lifeshop.events.ProductClickedEvent
import com.renratia.lifeshop.events.ShouldPlayButtonSoundEvent
import com.renratia.lifeshop.events.storeBus
import com.renratia.lifeshop.extensions.formatPriceToSpan
import com.renratia.lifeshop.extensions.inflate
import com.renratia.lifeshop.model.IAPState
import com.renratia.lifeshop.model.LifeShopServerItem
import com.renratia.lifeshop.model.MediaType
import com.renratia.lifeshop.model.PackType
import com.renratia.lifeshop.utils.shopDetailImageRequestOptions
import com.renratia.lifeshop.utils.logDebug
import kotlinx.android.synthetic.main.shop_item_mini.view.*

import java.util.UUID

class ShopItemViewAdapter(
    var items: List<LifeShopServerItem>,
    var type: PackType = PackType.playset,
    val rowNumber: Int,
    val listener: (ProductClickedEvent) -> Unit
) :
    RecyclerView.Adapter<ShopItemViewAdapter.ViewHolder>() {

    companion object {
        val adapterName = UUID.randomUUID().toString().substring(0, 6)
        val TAG = ShopItemViewAdapter::class.java.simpleName
    }

    /**
     * The list is replaced wholesale with no diffing. notifyDataSetChanged makes RecyclerView
     * rebind every visible row; without it, the rows on screen would keep showing the old items
     * while getItemCount reports the new size.
     */
    fun setData(newItems: List<LifeShopServerItem>) {
        this.items = newItems
        logDebug(
            TAG,
            "notifying dataset changed..."
        )
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // The layout depends on the adapter's type, not on each item's own metadata type, and
        // viewType is ignored, so all rows of one adapter share a layout. Because this when is an
        // expression, it must cover every PackType value, so adding a value breaks compilation
        // until a branch is added here.
        return when (type) {
            PackType.multipack -> ViewHolder(
                parent.inflate(
                    R.layout.shop_item_mega
                )
            )
            PackType.pack -> ViewHolder(parent.inflate(R.layout.shop_item_mini))
            PackType.standalone -> ViewHolder(
                parent.inflate(
                    R.layout.shop_item_mini
                )
            )
            PackType.playset -> ViewHolder(
                parent.inflate(
                    R.layout.shop_item_mini
                )
            )
            PackType.unknown -> ViewHolder(parent.inflate(R.layout.shop_item_mini))
        }
    }

    override fun getItemCount(): Int = items.size

    /**
     * RecyclerView only asks for positions below getItemCount, so items[position] stays in range
     * as long as items changes only through setData.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) = holder.bind(items[position], position, rowNumber, listener)

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        init {
            // The platform click sound is turned off because the click handler posts its own
            // ShouldPlayButtonSoundEvent.
            itemView.isSoundEffectsEnabled = false
        }

        fun bind(item: LifeShopServerItem, position: Int, row: Int, listener: (ProductClickedEvent) -> Unit) {
            itemView.apply {
//                set Picture
                val url = when (item.metadata.type) {
                    PackType.multipack -> item.thumbnails.firstOrNull { it.type == MediaType.widethumbnail }?.url
                        ?: ""
                    PackType.pack -> item.thumbnails.firstOrNull { it.type == MediaType.thumbnail }?.url
                        ?: ""
                    PackType.playset -> item.thumbnails.firstOrNull { it.type == MediaType.thumbnail }?.url
                        ?: ""
                    else ->  ""
                }
                Glide.with(this).load(url)
                    .apply(shopDetailImageRequestOptions()).into(shop_item_image)

                // Multipack items skip the badge entirely, so their icon keeps whatever the layout
                // or an earlier bind left on it. For other items, the else branch hides the icon
                // so a recycled view drops its previous badge.
                if (item.metadata.type != PackType.multipack) {
                    when (item.state) {
                        IAPState.unlocked -> {
                            shop_item_icon.setImageResource(R.drawable.owned_icon)
                            shop_item_icon.isVisible = true
                            shop_item_icon.background =
                                ContextCompat.getDrawable(itemView.context, R.drawable.shop_item_icon_checkbox_background)
                        }
                        IAPState.redeemable -> {
                            shop_item_icon.setImageResource(R.drawable.plus_small_icon)
                            shop_item_icon.isVisible = true
                            shop_item_icon.background =
                                ContextCompat.getDrawable(itemView.context, R.drawable.shop_item_icon_redeem_background)
                        }
                        IAPState.needsupdate -> {
                            shop_item_icon.setImageResource(R.drawable.update_small_icon)
                            shop_item_icon.isVisible = true
                            shop_item_icon.background =
                                ContextCompat.getDrawable(itemView.context, R.drawable.shop_item_icon_redeem_background)
                        }
                        else -> {
                            shop_item_icon.isVisible = false
                        }
                    }
                }
                store_item_label.text =
                    if (item.metadata.name.isNotEmpty()) item.metadata.name else item.packId
                this.store_item_infolabels.setInfo(item.infoModel)
                // Only locked items show a price, formatted together with the baseline price.
                // Owned, redeemable and needs-update items show a button title instead, and any
                // other state clears the text so a recycled view does not keep a stale price.
                store_item_pricetag.text = when (item.state) {
                    IAPState.locked -> formatPriceToSpan(
                        item.formattedPrice,
                        item.baselinePrice,
                        itemView.context
                    )
                    IAPState.unlocked -> itemView.context.resources.getString(R.string.shop_own_button_title)
                    IAPState.redeemable -> itemView.context.resources.getString(R.string.shop_add_button_title)
                    IAPState.needsupdate -> itemView.context.resources.getString(R.string.shop_update_button_title)
                    else -> ""
                }

                // The handler is replaced on every bind and captures this bind's item, position
                // and row, so a recycled view reports its current item.
                setOnClickListener {
                    logDebug(
                        TAG,
                        "Detecting onClick!"
                    )
                    storeBus.post(ShouldPlayButtonSoundEvent())
                    listener(
                        ProductClickedEvent(
                            (this as ViewGroup),
                            id,
                            position,
                            item.productId,
                            item.packId,
                            item.formattedPrice,
                            item.metadata.type,
                            row
                        )
                    )
                }
            }
        }
    }
}
