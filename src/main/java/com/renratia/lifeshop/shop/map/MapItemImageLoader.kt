/*
 * Preloads an image from a URL with Glide and suspends the calling coroutine until Glide reports
 * failure or readiness, then returns the outcome. Two local variables carry the state between
 * Glide's callbacks and the polling loop. The listener callbacks clear the wait flag, and the
 * failure callback also records an error result. The size callback records a success holding the
 * size Glide reports for the preload target.
 */
package com.renratia.lifeshop.shop.map

import android.content.Context
import android.graphics.drawable.Drawable
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.SizeReadyCallback
import com.bumptech.glide.request.target.Target
import com.renratia.lifeshop.utils.logDebug
import kotlinx.coroutines.delay

suspend fun preloadImages(
    context: Context,
    url: String
): ImageDownloadResult {

    // Cleared by either listener callback; the loop below polls it to know when to return.
    var shouldWaitForGlide = true
    // Stays null until the failure callback or the size callback assigns it.
    var downloadResult: ImageDownloadResult? = null

    Glide.with(context)
        .load(url)
        .listener(object : RequestListener<Drawable> {
            override fun onLoadFailed(
                e: GlideException?,
                model: Any?,
                target: Target<Drawable>?,
                isFirstResource: Boolean
            ) = run {
                // A null exception, or one without a message, is reported as "Unknown".
                val errorMessage = e?.message ?: "Unknown"
                downloadResult = FailedDownload(url, errorMessage)
                shouldWaitForGlide = false
                // Returning true tells Glide the failure is handled, so the target's own failure
                // callback is not invoked.
                true
            }

            override fun onResourceReady(
                resource: Drawable?,
                model: Any?,
                target: Target<Drawable>?,
                dataSource: DataSource?,
                isFirstResource: Boolean
            ) = run {
                // No result is stored here; the success value comes from onSizeReady, so readiness
                // alone only ends the wait.
                shouldWaitForGlide = false
                // True marks the event as handled, so Glide does not also deliver the resource to
                // the target.
                return@run true
            }
        })
        .preload()
        .getSize(object : SizeReadyCallback {
            override fun onSizeReady(width: Int, height: Int) {
                logDebug("MapItemImageLoader", "Glide.getSize($width, $height) for url: $url")
                downloadResult = SuccessfulDownload(url, ImageSize(width, height))
            }
        })

    // suspend and try to yield a result when it's available
    while (shouldWaitForGlide) {
        // The 10 ms delay suspends instead of blocking, so the coroutine's thread stays free while
        // Glide works.
        delay(10)
    }

    // The fallback covers a wait that ended with no stored result, for example a ready resource
    // whose size callback never ran.
    return downloadResult ?: FailedDownload(url, "This is quite weird....")
}
