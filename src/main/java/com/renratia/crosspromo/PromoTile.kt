/*
 * PromoTile downloads an image from a URL and shows it as a tile in the bottom-right corner of an
 * activity's root container, sliding it into place with a rebound spring. hide slides it back to
 * the container's bottom edge. show creates the ImageView once on the main thread, downloads the
 * bitmap on the IO dispatcher, then hands off to remeasure. remeasure sizes and places the tile,
 * and waits for a pre-draw pass with a nonzero size before calling animate. The isShowingTile flag
 * blocks repeat shows and lets hide cancel a download that is still in flight.
 */
package com.renratia.crosspromo

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageView
import com.facebook.rebound.SpringSystem
import com.renratia.Logging
import com.renratia.concurrency.ClosableScope
import com.renratia.extensions.getRootContainer
import com.renratia.utils.TileAnimationSpring
import com.renratia.utils.ViewUtil
import com.renratia.view.Tile
import java.net.URL
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PromoTile : Tile() {

    private var springListener: TileAnimationSpring? = null
    /**
     * True below API 19 (KitKat); it is passed through to TileAnimationSpring.
     */
    private val legacyFrameLayout = Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT
    private val scope: ClosableScope = ClosableScope()
    private val isLoadingImage = AtomicBoolean(false)
    /**
     * Set when show starts and cleared by hide or by any failure. show checks it again after the
     * download, so a hide during the download keeps the image from appearing.
     */
    internal val isShowingTile = AtomicBoolean(false)
    private val springSystem = SpringSystem.create()
    /**
     * A single spring serves every animation, and each animate call retargets it.
     */
    private val spring = springSystem.createSpring()

    fun show(url: String, activity: Activity) {
        Logging.log(TAG, "show($url)")
        setEnabled(true)
        if (!isShowingTile.get() && !tileIsVisible(activity)) {
            // Set before launching, so a second show call made before the coroutine runs is
            // rejected by the guard above.
            isShowingTile.set(true)

            scope.launch(Dispatchers.Main) {
                if (tile == null) {
                    Logging.log(TAG, "show() -> Initializing tile")
                    tile = ImageView(activity)
                    tile!!.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                    tile!!.scaleType = ImageView.ScaleType.CENTER
                    tile!!.setBackgroundColor(android.graphics.Color.TRANSPARENT)
                    // The tile starts fully transparent and stays hidden until remeasure sets
                    // alpha to 1.
                    tile!!.alpha = 0f
                    tile!!.setOnClickListener(PromoTileClickListener(this@PromoTile))
                    activity.getRootContainer().addView(tile)
                }

                try {
                    isLoadingImage.set(true)

                    // The blocking network read runs on IO, and the coroutine resumes on Main
                    // before touching the view.
                    val bitmap = withContext(Dispatchers.IO) {
                        downloadImage(url)
                    }

                    // hide cleared the flag while the download was running, so the bitmap is
                    // dropped.
                    if (!isShowingTile.get()) {
                        isShowingTile.set(false)
                        isLoadingImage.set(false)
                        return@launch
                    }

                    if (bitmap != null) {
                        isLoadingImage.set(false)
                        tile?.setImageBitmap(bitmap)
                        remeasure(bitmap.width, bitmap.height, activity)
                    } else {
                        isShowingTile.set(false)
                        isLoadingImage.set(false)
                    }
                } catch (e: Exception) {
                    Logging.log(TAG, "show() -> Failed to download image for url: $url. Exception: ${e.message}")
                    isShowingTile.set(false)
                    isLoadingImage.set(false)
                }
            }
        } else {
            Logging.log(TAG, "show() -> wont show tile. isShowingTile = $isShowingTile")
        }
    }

    fun hide(activity: Activity) {
        Logging.log(TAG, "hide()")
        // Cleared before anything else so that a download still pending in show sees it and stops.
        isShowingTile.set(false)

        if (tileIsVisible(activity)) {
            scope.launch {
                // Animates from the tile's current y down to the container dimension's y, which is
                // the same start position remeasure slides in from.
                animate(tile!!.y.toInt(), ViewUtil.getViewDimension(activity.getRootContainer()).y, activity)
            }
        }
    }

    private fun animate(startY: Int, endY: Int, activity: Activity) {
        Logging.log(TAG, "Preparing to animate Promotile from $startY to $endY")
        // The spring and the view must be touched on the UI thread, whichever coroutine called
        // this.
        activity.runOnUiThread(object : Runnable {
            override fun run() {
                try {
                    if (springListener == null) {
                        springListener = TileAnimationSpring(tile, startY, endY, legacyFrameLayout)
                    } else {
                        springListener!!.setStartAndEndY(startY, endY)
                    }
                    tile!!.y = startY.toFloat()
                    // The spring runs between 0 and 1. For a show, such as 1920 to 1620 where
                    // startY is greater than endY, it goes from 1 to 0. For a hide, such as 1620
                    // to 1920, it goes from 0 to 1.
                    spring.currentValue = if (startY > endY) 1.0 else 0.0
                    spring.addListener(springListener!!)
                    // Setting the end value is what sets the spring in motion toward it.
                    spring.endValue = if (startY > endY) 0.0 else 1.0
                } catch (e: Exception) {
                    Logging.logErrorWithException(TAG, "Exception while animating. ${e.message}", e)
                }
            }
        })
    }

    internal fun remeasure(bitmapW: Int, bitmapH: Int, activity: Activity) {
        Logging.log(TAG, "remeasure($bitmapW, $bitmapH)")

        if (tile != null) {
            val screenDimensions = ViewUtil.getViewDimension(activity.getRootContainer())
            val parent = tile!!.parent
            if (parent == null) {
                Logging.log(TAG, "Odd state, Tile Parent is null. Can't get screen dimensions.")
                return
            }
            Logging.log(TAG, "Screendimension y: ${screenDimensions.x}, height: ${screenDimensions.y}.")
            val view = parent as View
            // Sizes the layout params to the bitmap and places the tile at the parent's
            // bottom-right corner. For example, with a 1080x1920 parent and a 300x200 bitmap, x is
            // 780 and y is 1720.
            tile!!.layoutParams.height = bitmapH
            tile!!.layoutParams.width = bitmapW
            val count = AtomicInteger(0)
            tile!!.visibility = View.VISIBLE
            tile!!.alpha = 1f
            tile!!.x = (view.width - bitmapW).toFloat()
            tile!!.y = (view.height - bitmapH).toFloat()
            tile!!.bringToFront()

            // Until layout assigns the tile a real size, there is no height to animate by. The
            // listener always returns true, so drawing is never held back.
            tile!!.viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
                override fun onPreDraw(): Boolean {
                    if (tile!!.width <= 0 || tile!!.height <= 0) {
                        Logging.log(TAG, "onPreDraw #$count. Still no height on tile.")
                        // After more than 1000 pre-draw passes with no size, the listener is
                        // removed and the animation never starts.
                        if (count.incrementAndGet() > 1000) {
                            tile!!.viewTreeObserver.removeOnPreDrawListener(this)
                            return true
                        }
                        return true
                    }
                    tile!!.viewTreeObserver.removeOnPreDrawListener(this)
                    Logging.log(TAG, "In preDraw. Window x: ${screenDimensions.x}, y: ${screenDimensions.y}. Tile x: ${tile!!.x}, y: ${tile!!.y}, w: ${tile!!.width}, h: ${tile!!.height}")
                    val startY = screenDimensions.y
                    // For example, with a dimension y of 1920 and a tile height of 300, the tile
                    // slides from 1920 up to 1620.
                    val endY = screenDimensions.y - tile!!.height
                    Logging.log(TAG, "Calling animate($startY, $endY)")
                    animate(startY, endY, activity)
                    return true
                }
            })
        }
    }

    /**
     * Does a blocking network read, so callers run it off the main thread. Any exception is logged
     * and yields null, and `use` closes the stream even if decoding throws.
     */
    suspend fun downloadImage(urlString: String): Bitmap? {
        var bmp: Bitmap? = null
        try {
            Logging.log(TAG, "downLoadImage($urlString)")
            val url = URL(urlString)
            Logging.log(TAG, "downLoadImage -> URL object created: $url")
            val inputStream = url.openStream()
            bmp = inputStream.use { BitmapFactory.decodeStream(it) }
            Logging.log(TAG, "downloadImage -> Bitmap fetched!")
        } catch (e: Exception) {
            Logging.logErrorWithException(TAG, "downloadImage -> Failed to download image for url: $urlString. Exception (${e.javaClass.simpleName}): ${e.message}", e);
            bmp = null
        }
        return bmp
    }

    companion object {
        private val TAG = PromoTile::class.java.simpleName
    }
}
