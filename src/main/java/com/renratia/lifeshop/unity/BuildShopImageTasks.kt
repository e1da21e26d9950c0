/*
 * Launches one async image preload per location image URL in the shop content and returns the
 * handles unawaited, so the caller decides when to await them.
 */
package com.renratia.lifeshop.unity

import android.app.Application
import com.renratia.lifeshop.extensions.preloadImage
import com.renratia.lifeshop.model.LifeShopServerContent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async

/**
 * Starts async image preloads for all map item locations in shop content.
 */
internal fun buildShopImageTasks(
    scope: CoroutineScope,
    app: Application,
    shopContent: LifeShopServerContent,
): List<Deferred<Unit>> {
    // Duplicate URLs are kept, so a URL shared by several locations is preloaded once for each
    // occurrence.
    val urls = shopContent.map.flatMap { item -> item.locations.map { it.imageUrl } }
    return urls.map { url ->
        scope.async {
            preloadImage(url, app.applicationContext)
        }
    }
}
