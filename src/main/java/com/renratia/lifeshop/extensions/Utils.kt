/*
 * Helpers for the shop screens: resolving the store platform from a string resource, totalling
 * pack content counts, building price labels, turning server map data into view models, reading
 * one value from a cursor, listing leaf pack ids for analytics, and preloading images. The pack
 * helpers all look packs up by packId in a flat list, and childPacks ids are followed recursively
 * through that same list.
 */
package com.renratia.lifeshop.extensions

import android.content.Context
import android.content.res.Resources
import android.database.Cursor
import android.graphics.drawable.Drawable
import android.os.Build
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StrikethroughSpan
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.renratia.lifeshop.R
import com.renratia.lifeshop.model.IAPState
import com.renratia.lifeshop.model.InfoLabelViewModel
import com.renratia.lifeshop.model.LifeShopServerItem
import com.renratia.lifeshop.model.MapItemModel
import com.renratia.lifeshop.model.MapLocationModel
import com.renratia.lifeshop.model.PackType
import com.renratia.lifeshop.model.ServerMapItem
import kotlinx.coroutines.delay

fun getCurrentTocaPlatform(context: Context): Platform {
    return try {
        // The resource is looked up by name at runtime, so a build without a "platform" string
        // throws here and falls through to MOCK; any unrecognised value also gives MOCK.
        val platform = context.resources.getString(context.resources.getIdentifier("platform", "string", context.packageName))
        when (platform) {
            "GooglePlay" -> Platform.GOOGLE
            "Kindle" -> Platform.AMAZON
            "SamsungStore" -> Platform.SAMSUNG
            else -> Platform.MOCK
        }
    }
    catch (e: Exception) {
        // fallback for missing platform id
        Platform.MOCK
    }
}

fun getCurrentPlatform(context: Context) : Platform {
    return getCurrentTocaPlatform(context)
}

/**
 * The totals start from the pack's own metadata. Each direct child adds its own counts, plus one
 * district when its type is PackType.pack. Each grandchild adds its full recursive total. Ids with
 * no match add zeros. Example: a root with 2 districts and one child of type pack with 1 district
 * gives 4 districts.
 */
fun infoLabelViewModel(pack: LifeShopServerItem?, all: List<LifeShopServerItem>): InfoLabelViewModel {
    return when (pack) {
        null -> InfoLabelViewModel(0, 0, 0)
        else -> {
            var rootVM = InfoLabelViewModel(pack.metadata.districts, pack.metadata.locations, pack.metadata.characters)
            // Children are taken in the order of all, not childPacks, and a packId listed twice in
            // all is counted twice.
            all.filter { pack.childPacks.contains(it.packId) }.forEach {
                rootVM += InfoLabelViewModel(it.metadata.districts + if (it.metadata.type == PackType.pack) 1 else 0, it.metadata.locations, it.metadata.characters)
                it.childPacks.forEach { cp ->
                    rootVM += infoLabelViewModel(all.find { it.packId == cp }, all)
                }
            }
            rootVM
        }
    }
}

fun formatPriceToSpan(original: String, baseline: String, context: Context): CharSequence {
    // A price label is only built when a different, non-blank baseline exists. Example: "0.99" and
    // "1.99" give "0.99 1.99", and the styling covers only "1.99" from index 5.
    if (baseline.isNotBlank() && baseline != original) {
        val string = SpannableStringBuilder()
        string.append("$original" + " ")
        val start = string.length
        string.append(baseline)
        // All three spans share the same range, so only the baseline is struck through, shrunk to
        // 87.5% and greyed.
        string.setSpan(StrikethroughSpan(), start, string.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        string.setSpan(RelativeSizeSpan(0.875f), start, string.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        string.setSpan(
            ForegroundColorSpan(
                R.color.shop_item_pricelabel_color_inactive.getColor(
                    context.resources
                )
            ),
            start,
            string.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        return SpannableString.valueOf(string)
    }
    return original
}

fun Int.getColor(resources: Resources): Int {
    // From API 23 the theme-aware overload is used with no theme; older devices use the
    // single-argument form.
    return if (Build.VERSION.SDK_INT >= 23) {
            resources.getColor(this, null)
        } else {
            resources.getColor(this)
        }
}

fun serverMapItemToMapItemModel(mapItems: List<ServerMapItem>, packs: List<LifeShopServerItem>) : List<MapItemModel> {
    return mapItems.map {
        // A map item whose pack is missing still maps, with an empty packId and price, the display
        // name, and IAPState.none.
        val lsp = packs.find { lsp -> lsp.packId == it.packId }
        // Throws if any location's pack is missing, which aborts the whole list.
        val mapLocations = mapLocationModelsForMapItem(it, packs)
        MapItemModel(
            packId = lsp?.packId ?: "",
            name = lsp?.metadata?.name?: it.displayName,
            formattedPrice = lsp?.formattedPrice?: "",
            state = lsp?.state ?: IAPState.none,
            backgroundUrl = if (mapLocations.any { ml -> ml.state != IAPState.unlocked } ) it.background.inactive else it.background.active,
            locations = mapLocations
        )
    }
}

fun mapLocationModelsForMapItem(mapItem: ServerMapItem, packs: List<LifeShopServerItem>) : List<MapLocationModel> {
    return mapItem.locations.map {
        val lsp = packs.find { lsp -> lsp.packId == it.packId } ?: throw IllegalArgumentException("Cannot map MapLocation without associated LifeShopServerItem: $it")
            MapLocationModel(
                packId = it.packId,
                imageUrl = it.imageUrl,
                x = it.x,
                y = it.y,
                formattedPrice = lsp.formattedPrice,
                state = lsp.state,
                pricetag = it.pricetag
            )
    }
}

/**
 * Returns column 0 of the first row, or def when the cursor is null or empty. A non-null cursor is
 * closed here, so callers must not reuse it.
 */
fun getSafeCursorString(cursor: Cursor?, def: String) : String {
    if (cursor == null) {
        return def
    }
    var res = def
    if (cursor.moveToFirst()) {
        res = cursor.getString(0)
    }
    cursor.close()
    return res
}

fun getSafeCursorBoolean(cursor: Cursor?, def: Boolean) : Boolean {
    if (cursor == null) {
        return def
    }
    var res = def
    if (cursor.moveToFirst()) {
        // Only the value 1 counts as true; 0, 2 or -1 all give false.
        res = cursor.getInt(0) == 1
    }
    cursor.close()
    return res
}

/**
 * Depth-first walk that appends only leaf pack ids, comma-separated. Example: A with children [B,
 * C], where C has child D, appends "B,D". Unknown child ids are skipped. A comma is also added if
 * sb already held text.
 */
fun childrenForPack(sb: StringBuilder, pack: LifeShopServerItem, packs: List<LifeShopServerItem>) {
    if (pack.childPacks.isNotEmpty()) {
        pack.childPacks.forEach {
            childrenForPack(sb, packs.find { lsp -> lsp.packId == it } ?: return@forEach, packs)
        }
    }
    else {
        if (sb.isNotEmpty()) sb.append(",")
        sb.append(pack.packId)
    }
}

/**
 * Returns "" for an unknown packId. A pack with no children yields its own id.
 */
fun analyticsPlaysetInfo(packId: String, packs: List<LifeShopServerItem>) : String {
    val pack = packs.find { it.packId == packId }
    return if (pack != null) {
        val sb = StringBuilder()
        childrenForPack(sb, pack, packs)
        return sb.toString()
    } else {
        ""
    }
}

/**
 * Suspends until Glide reports success or failure for the URL, checking every 10 ms.
 */
suspend fun preloadImage(url: String, context: Context) {
    var done = false

    try {
        Glide.with(context).load(url)
            .listener(object : RequestListener<Drawable> {
                override fun onLoadFailed(
                    e: GlideException?,
                    model: Any?,
                    target: Target<Drawable>?,
                    isFirstResource: Boolean
                ): Boolean {
                    done = true
                    // Returning false leaves Glide's own handling of the result in place; this
                    // listener only signals completion.
                    return false
                }

                override fun onResourceReady(
                    resource: Drawable?,
                    model: Any?,
                    target: Target<Drawable>?,
                    dataSource: DataSource?,
                    isFirstResource: Boolean
                ): Boolean {
                    done = true
                    return false
                }
            }).preload()
    } catch (e: java.lang.Exception) {
        // A failure while setting up the request ends the wait at once instead of polling forever.
        done = true
    }

    // poll until Glide reports the preload as finished or failed
    while (!done) {
        delay(10)
    }
}
