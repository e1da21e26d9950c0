/*
 * Supplies the shop map's district items to a RecyclerView on the shop's store bus. Each holder
 * sizes its item from preferredHeight and places location images and price tags by fractional
 * coordinates. Sign and price-tag taps become MapItemClickedEvent. Attaching to a RecyclerView
 * starts a background preload whose completion posts OnMapFullyLoaded. The preload runs in the
 * adapter's own scope, which onDestroy cancels when the adapter observes a lifecycle.
 */
package com.renratia.lifeshop.shop

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.renratia.lifeshop.R
import com.renratia.lifeshop.events.MapItemClickedEvent
import com.renratia.lifeshop.events.OnMapFullyLoaded
import com.renratia.lifeshop.events.storeBus
import com.renratia.lifeshop.extensions.ScreenType
import com.renratia.lifeshop.extensions.inflate
import com.renratia.lifeshop.model.MapItemModel
import com.renratia.lifeshop.model.PackType
import com.renratia.lifeshop.shop.map.ShopMapView
import com.renratia.lifeshop.shop.map.preloadImages
import com.renratia.lifeshop.shop.views.MapPriceTagView
import com.renratia.lifeshop.shop.views.MapSignView
import com.renratia.lifeshop.shop.views.MapSignViewListener
import com.renratia.lifeshop.shop.views.PriceTagListener
import com.renratia.lifeshop.shop.views.PriceTagRotation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * The map: one item per district (background, sign, its locations with price tags), all of
 * preferredHeight. A sign or a price tag click posts MapItemClickedEvent; OnMapFullyLoaded is
 * posted once the backgrounds have loaded.
 */
class ShopMapViewAdapter(
    private var items: List<MapItemModel>,
    private val preferredHeight: Float,
    private val screenType: ScreenType
) : RecyclerView.Adapter<ShopMapViewAdapter.ViewHolder>(), LifecycleObserver {

    companion object {
        /** A location's image is this part of the map's height, square. */
        private const val LOCATION_SIZE = 0.3f
    }

    /**
     * Main-dispatcher scope with a SupervisorJob, so one failed child job does not cancel the
     * others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    fun setItems(newItems: List<MapItemModel>) {
        items = newItems
    }

    override fun getItemCount() = items.size

    /**
     * Ids are positions, so an item's id stays with its position rather than its content.
     */
    override fun getItemId(position: Int) = position.toLong()

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        scope.launch {
            // All background preloads run concurrently, and the event is posted only after every
            // one has finished. With no items, the event is posted at once. If the scope is
            // cancelled first, the event is never posted.
            items.map { async { preloadImages(recyclerView.context, it.backgroundUrl) } }.awaitAll()
            storeBus.post(OnMapFullyLoaded())
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onDestroy() = scope.cancel()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ViewHolder(parent.inflate(R.layout.shop_map_item).apply {
        // Height is preferredHeight, and width is height divided by ASPECT_RATIO. bind reads this
        // width back from layoutParams.
        layoutParams.height = preferredHeight.toInt()
        layoutParams.width = (preferredHeight / ShopMapView.ASPECT_RATIO).toInt()
    })

    override fun onBindViewHolder(holder: ViewHolder, position: Int) = holder.bind(items[position])

    private fun postClick(packId: String, type: PackType, x: Float, y: Float) = storeBus.post(MapItemClickedEvent(packId, type, x, y))

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bind(item: MapItemModel) {
            val width = itemView.layoutParams.width
            Glide.with(itemView).load(item.backgroundUrl).into(itemView.findViewById<ImageView>(R.id.map_item_background))
            itemView.findViewById<MapSignView>(R.id.map_item_sign).run {
                text = item.name
                // A district with an empty packId gets no click listener; any listener left from a
                // recycled binding is cleared.
                setMapSignViewListener(if (item.packId.isEmpty()) null else object : MapSignViewListener {
                    override fun onMapSignViewClick(x: Float, y: Float) = postClick(item.packId, PackType.multipack, x, y)
                })
            }
            val locations = itemView.findViewById<FrameLayout>(R.id.map_item_locations)
            // Holders are recycled, so the previous district's images and tags are removed before
            // new ones are added.
            locations.removeAllViews()
            val size = (preferredHeight * LOCATION_SIZE).toInt()
            item.locations.forEach { location ->
                val image = ImageView(itemView.context)
                locations.addView(image, FrameLayout.LayoutParams(size, size).apply {
                    // Location coordinates are fractions of the item's size. For example, x = 0.5
                    // on a 1000 px wide item gives a left margin of 500.
                    leftMargin = (location.x * width).toInt()
                    topMargin = (location.y * preferredHeight).toInt()
                })
                Glide.with(itemView).load(location.imageUrl).into(image)
                val tag = MapPriceTagView(itemView.context)
                locations.addView(tag, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT).apply {
                    leftMargin = (location.pricetag.x * width).toInt()
                    topMargin = (location.pricetag.y * preferredHeight).toInt()
                })
                // Codes 2 to 4 choose the other corners; 1 and any other value fall back to
                // TOP_LEFT.
                val rotation = when (location.pricetag.rotation) {
                    2 -> PriceTagRotation.TOP_RIGHT
                    3 -> PriceTagRotation.BOTTOM_LEFT
                    4 -> PriceTagRotation.BOTTOM_RIGHT
                    else -> PriceTagRotation.TOP_LEFT
                }
                tag.setPriceTagData(rotation, location.formattedPrice, location.state, screenType)
                tag.setPriceTagClickedListener(object : PriceTagListener {
                    // A tag posts its location's own packId as a single pack. The sign posts the
                    // district's packId as a multipack.
                    override fun onPriceTagClicked(x: Float, y: Float) = postClick(location.packId, PackType.pack, x, y)
                })
            }
        }
    }
}
