/*
 * Holds a cached copy of the shop content and answers pack queries from it. Every load calls
 * ShopManager.getShopContent with fromServer set to false and replaces the whole cached
 * LifeShopServerContent. getMapModel loads only when the map list is empty, and updateIapStates
 * always reloads without cached IAP data. The lookups getProductIdForPackId and getProductDetail
 * read only the cached packs and never load, so they find nothing until a load has run.
 */
package com.renratia.lifeshop.shop

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.renratia.lifeshop.extensions.serverMapItemToMapItemModel
import com.renratia.lifeshop.model.IAPState
import com.renratia.lifeshop.model.LifeShopItemModel
import com.renratia.lifeshop.model.LifeShopServerContent
import com.renratia.lifeshop.model.LifeShopServerItem
import com.renratia.lifeshop.model.MapItemModel
import com.renratia.lifeshop.utils.logDebug

class ShopViewModel(application: Application): AndroidViewModel(application) {

    companion object{

        @JvmStatic
        private val TAG = ShopViewModel::class.java.simpleName

        fun getTAG(): String {
            return TAG
        }
    }

    /**
     * Starts with empty lists, which getMapModel takes to mean nothing has been loaded yet.
     */
    private var data = LifeShopServerContent(
        map = listOf(),
        packs = listOf(),
        categories = listOf()
    )

    private val shopManager = ShopManager.getInstance(application)

    suspend fun updateIapStates() {
        data = shopManager.getShopContent(fromServer = false, useCachedIap = false, usePrefetchedContent = null)
    }

    suspend fun getMapModel(): List<MapItemModel> {
        logDebug(TAG, "getMapModel()")

        // If a load still yields an empty map, every later call loads again.
        if (data.map.isEmpty()) {
            getShopContent()
        }

        return serverMapItemToMapItemModel(data.map, data.packs)
    }

    suspend fun getShopContent(useCachedIap: Boolean = false): LifeShopServerContent {
        logDebug(TAG, "getShopContent()")

        data = shopManager.getShopContent(fromServer = false, useCachedIap = useCachedIap, usePrefetchedContent = null)

        return data
    }

    /**
     * True when no pack in allPacks is both listed in packIds and locked. Ids that are absent from
     * allPacks are ignored, and an empty packIds gives true. For example, ids [a, b] with a
     * unlocked and b locked give false.
     */
    fun isAllChildpacksUnlocked(packIds: List<String>, allPacks: List<LifeShopServerItem>): Boolean {
        return allPacks.none { packIds.contains(it.packId) && it.state == IAPState.locked }
        }

    /**
     * Uses the first cached pack with this packId and falls back to an empty string when none
     * matches.
     */
    fun getProductIdForPackId(packId: String) = data.packs.firstOrNull { it.packId == packId }?.productId ?: ""

    /**
     * A linear scan finds the first cached pack with this productId and copies it field by field;
     * with no match it throws NoSuchElementException, so callers must handle that case.
     */
    fun getProductDetail(productId: String): LifeShopItemModel {
        logDebug(TAG, "getProductDetail($productId)")

        data.packs.forEach { pack ->
            if (pack.productId == productId) {
                logDebug(TAG, "getProductDetail($productId) -> Cached item is: $pack")
                return LifeShopItemModel(productId = pack.productId,
                    packId = pack.packId,
                    sku = pack.sku,
                    type = pack.type,
                    state = pack.state,
                    metadata = pack.metadata,
                    thumbnails = pack.thumbnails,
                    medias = pack.medias,
                    childPacks = pack.childPacks,
                    formattedPrice = pack.formattedPrice,
                    baselinePrice = pack.baselinePrice,
                    infoModel = pack.infoModel)
            }
        }

        throw NoSuchElementException("Collection contains no element matching the predicate.")
    }
}
