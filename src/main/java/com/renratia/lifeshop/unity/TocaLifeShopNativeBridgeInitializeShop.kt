/*
 * Runs the shop's startup sequence as an extension on TocaLifeShopNativeBridge. It checks
 * connectivity, refreshes unlocked scenes and store content, and tells Unity about unseen content.
 * It then matches the store's purchase updates against server claims and posts a sticky
 * OnShopDidLoadEvent before preloading location images. The caller's shopDidLoad Ref is cleared
 * here when the scene refresh returns null, and it is read when the final load event is posted.
 */
package com.renratia.lifeshop.unity

import com.renratia.lifeshop.events.AnalyticsEvent
import com.renratia.lifeshop.events.OnContentHasBeenUnlocked
import com.renratia.lifeshop.events.OnShopDidLoadEvent
import com.renratia.lifeshop.events.storeBus
import com.renratia.lifeshop.extensions.analyticsPlaysetInfo
import com.renratia.lifeshop.iap.IAPProductManager
import com.renratia.lifeshop.iap.PurchaseState
import com.renratia.lifeshop.model.Failure
import com.renratia.lifeshop.model.IAPState
import com.renratia.lifeshop.model.LifeServiceFactory
import com.renratia.lifeshop.model.ProductReceipt
import com.renratia.lifeshop.model.RegisterProductRequest
import com.renratia.lifeshop.model.ScenesResponse
import com.renratia.lifeshop.model.Success
import com.renratia.lifeshop.network.ConnectionResult
import com.renratia.lifeshop.utils.logDebug
import com.unity3d.player.UnityPlayer
import kotlin.coroutines.coroutineContext
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.withContext

/**
 * Body of the coroutine started by initializeShop: checks connectivity, loads the shop content,
 * registers restored purchases with the server and preloads the location images.
 */
internal suspend fun TocaLifeShopNativeBridge.initializeShopContent(
    shopDidLoad: Ref.BooleanRef,
    iapManager: IAPProductManager
) {
    // withContext(Dispatchers.IO) runs the connection check off the caller's dispatcher and
    // suspends until it returns.
    val deviceOnlineStatus = withContext(Dispatchers.IO) {
        checkConnectionResult()
    }
    // NoInternet and ServerDown post a sticky failed-load event and return, so no content loading,
    // purchase handling or image preloading happens. Any result other than these three falls
    // through and loads like Success.
    when (deviceOnlineStatus) {
        ConnectionResult.NoInternet -> {
            logDebug(TocaLifeShopNativeBridge.TAG, "No Internet, can't load")
            storeBus.postSticky(OnShopDidLoadEvent(false))
            return
        }
        ConnectionResult.ServerDown -> {
            logDebug(TocaLifeShopNativeBridge.TAG, "Can't reach server, can't load")
            storeBus.postSticky(OnShopDidLoadEvent(false))
            return
        }
        ConnectionResult.Success -> logDebug(TocaLifeShopNativeBridge.TAG, "Internet is ok, will load data")
        else -> {
        }
    }

    // A null response only clears the flag. Loading still continues, so the final event reports
    // false even though content and purchases are still processed.
    val scenesResponse = shopManager.refreshUnlockedScenes(true)
    if (scenesResponse == null) {
        shopDidLoad.element = false
    }
    loadStoreContent(true, false)
    localDataManager.evaluateUnseenShopContent()
    // This snapshot is taken before any purchases are claimed, so the image preload at the end
    // uses it and not the content reloaded after claims.
    val shopContent = shopManager.getShopContent(false, true, null)
    if (hasUnseenContent()) {
        UnityPlayer.UnitySendMessage("TocaLifeShop", "LifeShopMessageHasUnseenContentChanged", "true")
    }
    val purchaseUpdates = iapManager.getPurchaseUpdates()
    if (purchaseUpdates.isNotEmpty()) {
        val localShopContent = localDataManager.getLocalPacksData()
        val registeredSkus = localDataManager.getRegisteredSkus()
        var anyClaimed = false
        var newContent = ScenesResponse(emptyList(), emptyList())
        // Only PURCHASED entries are handled. Entries in any other purchase state are skipped.
        for (purchaseData in purchaseUpdates.filter { it.purchaseState == PurchaseState.PURCHASED }) {
            if (purchaseData.productId !in registeredSkus) {
                // Claim the product unless the matching local pack is already unlocked
                val isContentUnlocking = localShopContent?.packs
                    ?.firstOrNull { it.sku == purchaseData.productId }
                    ?.state != IAPState.unlocked
                // If local pack data is null or no pack has this SKU, the comparison is null !=
                // unlocked, which is true. The purchase is then claimed on the server.
                if (isContentUnlocking) {
                    val life = LifeServiceFactory.getLifeService(app, localDataManager.currentShopEnv())
                    val registerRequestData = RegisterProductRequest(
                        null,
                        purchaseData.productId,
                        ProductReceipt(iapManager.storeName, purchaseData.orderId, purchaseData.payload)
                    )
                    val serverResponse = life.claimProduct(registerRequestData)
                    if (serverResponse is Success) {
                        val packId = serverResponse.data.packId
                        val latestShopContent = shopManager.getShopContent(false, true, null)
                        val playsetInfo = analyticsPlaysetInfo(packId, latestShopContent.packs)
                        storeBus.post(
                            AnalyticsEvent(
                                AnalyticsEvent.STORE_CONTENT_UNLOCK,
                                mapOf(
                                    "playset name" to serverResponse.data.packId,
                                    "context" to "redemption",
                                    "playset info" to playsetInfo
                                )
                            )
                        )
                        // The purchase is fulfilled as successful only after the server claim
                        // succeeds.
                        if (!purchaseData.fulfilled) {
                            iapManager.fulfillPurchase(purchaseData, true)
                        }
                        anyClaimed = true
                        // Recording the SKU puts it in registeredSkus, so a later startup takes
                        // the else branch and only fulfills it without claiming again.
                        localDataManager.storeRegisteredSkus(setOf(purchaseData.productId))
                        val redeemRegisteredData = serverResponse.data
                        if (redeemRegisteredData.scenes.isNotEmpty() || redeemRegisteredData.content.isNotEmpty()) {
                            // Scenes and content from each successful claim are combined with
                            // plus. Claims that return neither are not added.
                            newContent += ScenesResponse(redeemRegisteredData.scenes, redeemRegisteredData.content)
                        }
                    } else {
                        // A Failure fulfills the purchase with false. A non-Success result that is
                        // not a Failure leaves the purchase unfulfilled.
                        if (serverResponse is Failure && !purchaseData.fulfilled) {
                            iapManager.fulfillPurchase(purchaseData, false)
                        }
                    }
                }
            } else {
                // The SKU is already registered, so there is no server call. The purchase is only
                // fulfilled as successful if it has not been already.
                if (!purchaseData.fulfilled) {
                    iapManager.fulfillPurchase(purchaseData, true)
                }
            }
        }
        // Store content is reloaded once after the loop rather than after each claim.
        if (anyClaimed) {
            loadStoreContent(true, true)
        }
        if (newContent.isNotEmpty()) {
            logDebug(TocaLifeShopNativeBridge.TAG, "initializeShop() -> Has unlocked new content from restored purchases. Will notify game.")
            // The newly unlocked scenes are saved locally before the sticky unlock event is posted
            // for the game.
            localDataManager.appendUnlockedScenes(newContent)
            storeBus.postSticky(OnContentHasBeenUnlocked(newContent.scenes, newContent.content))
        }
    }
    // This event is posted before image preloading, so listeners do not wait for the images to
    // finish.
    storeBus.postSticky(OnShopDidLoadEvent(shopDidLoad.element))
    if (shopContent.map.isNotEmpty()) {
        logDebug(TocaLifeShopNativeBridge.TAG, "initializeShop() -> will preload location images")
        val deferreds = withContext(coroutineContext) {
            preloadLocationImages(this@initializeShopContent, shopContent)
        }
        // awaitAll suspends until every preload deferred finishes. If one of them fails, it throws
        // that failure.
        deferreds.awaitAll()
        logDebug(TocaLifeShopNativeBridge.TAG, "initializeShop() -> did preload location images")
    }
}
