/*
 * Binds one DetailScreenshotImageView per Media item, sized from screenshotWidth. Images stay off
 * until loadImages flips a shared flag and rebinds every item, and only then does each bind start
 * a Glide load.
 */
package com.renratia.lifeshop.ui.shop

import android.graphics.Color
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.renratia.lifeshop.model.Media
import com.renratia.lifeshop.shop.views.DetailScreenshotImageView
import com.renratia.lifeshop.utils.shopDetailImageRequestOptions

/**
 * The screenshots of a pack's details, screenshotWidth wide and heightRatio of that high. Each shows
 * its background colour until loadImages (after the opening transition) loads the images.
 */
class ShopDetailsMediaAdapter(
    private val media: List<Media>,
    private val screenshotWidth: Int
) : RecyclerView.Adapter<ShopDetailsMediaAdapter.ViewHolder>() {

    private var shouldLoadImages = false

    fun loadImages() {
        shouldLoadImages = true
        // Rebinding the whole set makes the items already on screen start their Glide loads.
        notifyDataSetChanged()
    }

    override fun getItemCount() = media.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ViewHolder(DetailScreenshotImageView(parent.context))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = media[position]
        // The height truncates to an int. A width of 600 with heightRatio 1.5 gives a 600x900
        // item.
        holder.image.layoutParams = RecyclerView.LayoutParams(screenshotWidth, (screenshotWidth * item.heightRatio).toInt())
        // Color.parseColor throws IllegalArgumentException on a colour string it cannot read.
        holder.image.setBackgroundStyle(0, Color.parseColor(item.backgroundColor))
        holder.image.setShouldDrawImage(shouldLoadImages)
        if (shouldLoadImages) {
            Glide.with(holder.image).load(item.url).apply(shopDetailImageRequestOptions()).into(holder.image)
        }
    }

    class ViewHolder(val image: DetailScreenshotImageView) : RecyclerView.ViewHolder(image)
}
