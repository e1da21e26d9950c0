/*
 * Builds and caches the shop's pack catalogue for display. Store content is fetched from the
 * server, image URLs get a density suffix for this device, and pack states are adjusted from the
 * required version and from redeemable apps. IAP prices and info models are then attached, and the
 * result is saved through LocalDataManager. shouldShopUpdate compares saved packs with a fresh
 * fetch and, on a relevant change, rebuilds the content through getShopContent and posts
 * ShopShouldUpdate. After an HTTP failure, the server calls can register an account and retry once
 * without registering again; cachedIapProducts carries IAP results from one getShopContent call to
 * the next.
 */
package com.renratia.lifeshop.shop

import android.app.Application
import android.os.Build
import android.util.DisplayMetrics
import com.renratia.lifeshop.R
import com.renratia.lifeshop.events.OnContentHasBeenUnlocked
import com.renratia.lifeshop.events.ShopShouldUpdate
import com.renratia.lifeshop.events.getStoreBus
import com.renratia.lifeshop.extensions.ScreenType
import com.renratia.lifeshop.extensions.infoLabelViewModel
import com.renratia.lifeshop.iap.IAPProductInfo
import com.renratia.lifeshop.iap.IAPProductManager
import com.renratia.lifeshop.iap.getIAPManager
import com.renratia.lifeshop.model.Failure
import com.renratia.lifeshop.model.IAPState
import com.renratia.lifeshop.model.LifeServiceFactory
import com.renratia.lifeshop.model.LifeShopServerContent
import com.renratia.lifeshop.model.LocalDataManager
import com.renratia.lifeshop.model.MediaType
import com.renratia.lifeshop.model.ScenesResponse
import com.renratia.lifeshop.model.Success
import com.renratia.lifeshop.model.packIdsForStandalone
import com.renratia.lifeshop.utils.logDebug
import com.renratia.lifeshop.utils.logError
import com.renratia.lifeshop.utils.logWarning
import retrofit2.HttpException

class ShopManager(private val app: Application) {

    companion object {
        private const val TAG = "ShopManager"
        private const val DENSITY_KEY = "{0}"

        /**
         * Volatile works with the double-checked lock in getInstance, so a thread that reads
         * instance without locking sees a fully assigned object.
         */
        @Volatile
        private var instance: ShopManager? = null

        fun getInstance(app: Application): ShopManager {

            // The second null check inside the lock stops two racing threads from each creating a
            // manager; once an instance exists, the app argument of later calls is ignored.
            return instance ?: synchronized(this) {
                instance ?: ShopManager(app).also { instance = it }
            }

        }
    }

    private val iapManager: IAPProductManager = getIAPManager(app)
    /**
     * Last non-empty product list returned by the IAP manager. It starts empty, so the first
     * getShopContent call always queries IAP even when useCachedIap is true.
     */
    private var cachedIapProducts = listOf<IAPProductInfo>()
    private val localDataManager =
        LocalDataManager.getInstance(app)

    /**
     * The string resource is resolved through resource qualifiers. Any value other than the two
     * known ones gives UNKNOWN, which leaves both low-memory flags below false.
     */
    private val screenType: ScreenType by lazy {

        val layout = app.getString(R.string.current_layout)

        when (layout) {
            "sw600dp" -> ScreenType.TABLET
            "phone" -> ScreenType.PHONE
            else -> ScreenType.UNKNOWN
        }

    }

    // Maximum heap size in megabytes
    private val maxHeapSize: Long by lazy { Runtime.getRuntime().maxMemory() / (1024L * 1024L) }

    /**
     * True when the process heap limit is 128 MiB or less on a phone layout, for example maxMemory
     * of 134217728 bytes giving 128.
     */
    private val isCrapPhone: Boolean by lazy {
        maxHeapSize <= 128 && screenType == ScreenType.PHONE
    }

    private val isCrapTablet: Boolean by lazy {
        maxHeapSize <= 128 && screenType == ScreenType.TABLET
    }

    private val densityUrlKey: String by lazy {

        Build.VERSION.SDK_INT.let { sdkVersion ->

            when {
                // Before O, heap size also counts: a low-memory phone always gets "@1x", and a
                // low-memory tablet gets "@2x" even at 480 dpi.
                sdkVersion < Build.VERSION_CODES.O -> {

                    if (app.resources.displayMetrics.densityDpi > DisplayMetrics.DENSITY_DEFAULT) {

                        if (!isCrapPhone) {

                            if (isCrapTablet) {
                                "@2x"
                            } else if (app.resources.displayMetrics.densityDpi <= DisplayMetrics.DENSITY_HIGH) {
                                "@2x"
                            } else {
                                "@3x"
                            }

                        } else {
                            "@1x"
                        }

                    } else {
                        "@1x"
                    }

                }
                app.resources.displayMetrics.densityDpi > DisplayMetrics.DENSITY_DEFAULT -> {

                    if (app.resources.displayMetrics.densityDpi <= DisplayMetrics.DENSITY_HIGH) {
                        "@2x"
                    } else {
                        "@3x"
                    }

                }
                else -> "@1x"
            }

        }

    }


    /**
     * Reads the saved packs, fetches the server content without account creation, and then runs
     * two independent checks; either check can trigger a rebuild.
     */
    suspend fun shouldShopUpdate() {

        var shopShouldUpdate = false

        val localData: LifeShopServerContent? = localDataManager.getLocalPacksData(true)
        val remoteData: LifeShopServerContent = fetchPacksFromServer(false)
        val localRedeemables = localDataManager.redeemableApps()

        // First check: packs saved as needsupdate whose matching redeemable app now reports some
        // other state.
        if (localData != null && localRedeemables.isNotEmpty()) {

            val packsNeedingUpdate = localData.packs.filter { it.state == IAPState.needsupdate }

            for (localItem in packsNeedingUpdate) {

                // A pack stored as needing an update counts as a change once its redeemable app
                // (the map is keyed by app id) has a recorded state that is no longer needsupdate.
                val appState = localRedeemables.entries.firstOrNull { packIdsForStandalone(it.key).contains(localItem.packId) }?.value
                // A null appState means no redeemable app maps to this pack id, so the pack cannot
                // trigger an update here.
                if (appState != null && appState != IAPState.needsupdate) {
                    shopShouldUpdate = true
                }

            }

        }

        // Second check runs only when the pack counts match; for example, 10 saved packs against
        // 11 server packs skip this comparison entirely.
        if (!shopShouldUpdate && localData != null && localData.packs.size == remoteData.packs.size) {

            for (localItem in localData.packs) {

                // For ordinary packs, any state difference from the server counts as a change; a
                // pack absent from the server response is ignored.
                if (localItem.state != IAPState.redeemable && localItem.state != IAPState.needsupdate) {
                    val serverItem =
                        remoteData.packs.firstOrNull { it.packId == localItem.packId }

                    serverItem?.let {

                        if (serverItem.state != localItem.state) {
                            logDebug(TAG, "shouldShopUpdate() -> Yes, because localitem: ${localItem.packId} was ${localItem.state} but is now ${serverItem.state}")
                            shopShouldUpdate = true
                        }

                    }

                } else {

                    // Check whether the item that was redeemable should now be unlocked or not...
                    val serverItem =
                        remoteData.packs.firstOrNull { it.packId == localItem.packId }
                    // Redeemable and needsupdate states are set locally from the redeemable apps,
                    // so only a server state of unlocked counts as a change for them.
                    if (serverItem?.state == IAPState.unlocked) {
                        logDebug(TAG, "shouldShopUpdate() -> Yes, because localitem: ${localItem.packId} was ${localItem.state} but is now unlocked")
                        shopShouldUpdate = true
                    }

                }

            }

        }

        if (shopShouldUpdate) {

            logDebug(TAG, "shouldShopUpdate() -> Shop should update. Will call getShopContent with serveritems")

            // Rebuild the shop content from the already fetched server content
            getShopContent(true, false, remoteData)

            logDebug(TAG, "shouldShopUpdate() -> Will post ShopShouldUpdate event")



            // Posted after getShopContent has returned, so listeners receive the event once the
            // rebuild attempt is finished.
            getStoreBus().post(ShopShouldUpdate(true))
        }

    }

    /**
     * Returns either the saved content or a rebuilt one. Any result with packs, maps or categories
     * missing, or with no IAP products, comes back as empty content and is not saved.
     */
    suspend fun getShopContent(fromServer: Boolean = false, useCachedIap: Boolean = false, usePrefetchedContent: LifeShopServerContent?): LifeShopServerContent {

        logDebug(TAG, "getShopContent($fromServer, $useCachedIap, ...)")

        // Use the cached packs data unless a server refresh is requested or the cache is incomplete
        val serverContent: LifeShopServerContent = localDataManager.getLocalPacksData().let {

            // A rebuild happens when it is requested or when the saved data is missing or lacks
            // packs, categories or maps.
            if (fromServer || it == null || it.packs.isEmpty() || it.categories.isEmpty() || it.map.isEmpty()) {

                // Prefetched content takes priority; otherwise the fetch here is allowed to
                // register an account after an HTTP failure.
                val localServerContent = usePrefetchedContent ?: fetchPacksFromServer(true)

                localServerContent.let {

                    for (pack in it.packs) {

                        // Video and unknown media are skipped, and only URLs that contain the
                        // placeholder are rewritten in place.
                        val filteredArray = pack.medias.filter {mediaItem -> mediaItem.type != MediaType.video && mediaItem.type != MediaType.unknown }
                                .filter { mediaInnerItem -> mediaInnerItem.url.contains(DENSITY_KEY, true) }

                        for (media in filteredArray) {

                            media.url = media.url.replace(DENSITY_KEY, densityUrlKey)

                        }

                        val filteredThumbsArray = pack.thumbnails.filter { thumbItem -> thumbItem.url.contains(DENSITY_KEY, true) }

                        for (thumb in filteredThumbsArray) {

                            thumb.url = thumb.url.replace(DENSITY_KEY, densityUrlKey)

                        }

                    }

                    for (map in it.map) {

                        if (map.background.active.contains(DENSITY_KEY, true)) {

                            map.background.active = map.background.active.replace(DENSITY_KEY, densityUrlKey)

                        }

                        if (map.background.inactive.contains(DENSITY_KEY, true)) {

                            map.background.inactive = map.background.inactive.replace(DENSITY_KEY, densityUrlKey)

                        }

                        for (location in map.locations) {

                            if (location.imageUrl.contains(DENSITY_KEY)) {
                                location.imageUrl = location.imageUrl.replace(DENSITY_KEY, densityUrlKey)
                            }

                        }

                    }

                }

                val allRequiredVersion = localDataManager.getRequiredVersion()

                // Packs needing a newer version than the local required version become
                // incompatible; for example, 5 against 4. This runs before the redeemable mapping,
                // which can overwrite the state.
                localServerContent.packs.filter { p -> p.requiredVersion > allRequiredVersion }.forEach { pack -> pack.state = IAPState.incompatible }

                val localRedeemables = localDataManager.redeemableApps()
                var shouldPropagateToken = false

                // For each redeemable app, its packs that the server did not report as unlocked
                // take the app's state, except that an unlocked app makes them redeemable and
                // requests a token propagation.
                localRedeemables.forEach {(appId, packState) ->

                    val redeemedPackIds = packIdsForStandalone(appId)

                    localServerContent.packs.filter { pack -> redeemedPackIds.contains(pack.packId) && pack.state != IAPState.unlocked }.forEach { pack ->

                        if (packState == IAPState.unlocked) {
                            pack.state = IAPState.redeemable
                            shouldPropagateToken = true

                        } else {
                            pack.state = packState
                        }

                    }

                }

                // The token is propagated at most once per call, however many packs became
                // redeemable.
                if (shouldPropagateToken) {

                    val accessToken = localDataManager.getToken()

                    if (accessToken.isNotBlank()) {
                        localDataManager.setAndPropagateToken(accessToken)
                    } else {
                        logDebug(TAG, "Failed to propagate token, it's blank")
                    }

                }

                localServerContent

            } else {

                logDebug(TAG, "getShopContent() -> There was cached data, will use it for presenting shop.")

                // Return local cached data
                it

            }

        }

        // Applies to cached and fetched content alike, and returns before anything is saved, so an
        // incomplete result never overwrites the stored data.
        if (serverContent.packs.isEmpty() || serverContent.map.isEmpty() || serverContent.categories.isEmpty()) {
            // All the data is needed to continue
            logDebug(TAG, "getShopContent() -> We are missing necessary data, Is empty? packs: ${serverContent.packs.isEmpty()}, maps: ${serverContent.map.isEmpty()}, categories: ${serverContent.categories.isEmpty()}")
            return LifeShopServerContent(emptyList(), emptyList(), emptyList())
        }

        val skus = serverContent.packs.map { it.sku }
        val baseline = serverContent.packs.map { it.baselineSku }
        // Regular and baseline SKUs are merged without duplicates; packs with skus a and c that
        // share baseline b request a, c and b.
        val productsToRetrieve = (skus + baseline).distinct()

        val products: List<IAPProductInfo>

        // The cache is used only when the caller asks for it and a previous call has filled it.
        if (useCachedIap && cachedIapProducts.isNotEmpty()) {
            products = cachedIapProducts
        } else {

            logDebug(TAG, "getShopContent() -> Will fetch IAP details from IAP Manager")

            products = iapManager.getProductInfo(productsToRetrieve)

        }

        // If we failed to get any details, there is a problem
        // return empty data, so we don't continue and present to user

        if (products.isEmpty()) {
            logWarning(TAG, "getShopContent() -> Failed to get IAP details. Returning empty list.")
            return LifeShopServerContent(emptyList(), emptyList(), emptyList())
        }

        // Only non-empty product lists reach the cache, because an empty result returned above.
        cachedIapProducts = products

        // Fill out with formatted price
        serverContent.packs.filter { it.state in listOf(IAPState.locked, IAPState.incompatible) }.forEach { item ->

            val product = products.find { it.sku == item.sku }

            // Only locked and incompatible packs are priced; a SKU missing from the products gives
            // an empty price string.
            item.formattedPrice = product?.price?.formatted ?: ""

            val baselineProduct = products.find { it.sku == item.baselineSku }

            item.baselinePrice = baselineProduct?.price?.formatted ?: ""

        }

        // Other packs get their prices cleared, so no leftover price is saved for unlocked or
        // redeemable packs.
        serverContent.packs.filter { it.state !in listOf(IAPState.locked, IAPState.incompatible) }.forEach {
            it.formattedPrice = ""
            it.baselinePrice = ""
        }

        // Fill out infoModels
        serverContent.packs.forEach { item ->
            item.infoModel = infoLabelViewModel(item, serverContent.packs)
        }

        logDebug(TAG, "getShopContent() -> Will set local packs data: packs: ${serverContent.packs.size}, maps: ${serverContent.map.size}, categories: ${serverContent.categories.size}")

        // The saved object carries the rewritten URLs, adjusted states and prices, so a later
        // cached call returns it as it is.
        localDataManager.setLocalPacksData(serverContent)

        return serverContent

    }

    /**
     * Fetches the unlocked scenes, announces anything new since the saved copy, and then replaces
     * the saved copy.
     */
    suspend fun refreshUnlockedScenes(createAccountIfNeeded: Boolean = false): ScenesResponse? {

        val lifeService = LifeServiceFactory.getLifeService(app, env = localDataManager.currentShopEnv())
        val response = lifeService.getUnlockedScenes()
        when (response) {
            is Success -> {

                val allUnlockedScenes = localDataManager.getUnlockedScenes()

                // The difference is taken before saving; for example, server scenes 1, 2, 3
                // against saved 1, 2 give 3.
                val diffScenes = response.data.scenes.minus(allUnlockedScenes.scenes)
                val diffContent = response.data.content.minus(allUnlockedScenes.content)

                if (diffScenes.isNotEmpty() || diffContent.isNotEmpty()) {

                    // Posted sticky, so subscribers that register later still receive the newly
                    // unlocked scenes and content.
                    getStoreBus().postSticky(OnContentHasBeenUnlocked(diffScenes, diffContent))

                }

                localDataManager.setUnlockedScenes(response.data)

                return response.data

            }
            is Failure -> {

                // After an HTTP failure, an account is registered and the call is retried once,
                // using the default false so no further registration happens.
                if (response.exception is HttpException && createAccountIfNeeded) {
                    val success = registerAccount()

                    if (success) {
                        return refreshUnlockedScenes()
                    }

                    return null

                }

                return null

            }
        }

        // Reached only if the response is neither Success nor Failure.
        return null

    }

    /**
     * Failures give empty content instead of throwing, and callers detect them through the empty
     * lists. The recursive call passes false, so there is at most one registration and one retry.
     */
    private suspend fun fetchPacksFromServer(createAccountIfNeeded: Boolean = true): LifeShopServerContent {

        val lifeService = LifeServiceFactory.getLifeService(app, env = localDataManager.currentShopEnv())

        val allRequiredVersion = localDataManager.getRequiredVersion()

        val response = lifeService.getStoreContent(allRequiredVersion)

        when (response) {
            is Success -> return response.data
            is Failure -> {

                logError(TAG, "fetchPacksFromServer($createAccountIfNeeded) -> Exception while fetching packs: ${response.exception.message}")

                if (response.exception is HttpException && createAccountIfNeeded) {

                    val success = registerAccount()

                    if (success) {
                        return fetchPacksFromServer(false)
                    }
                }

            }
        }

        return LifeShopServerContent(emptyList(), emptyList(), emptyList())

    }

    /**
     * Sends three empty strings and the device id from obscureDeviceId. On success the returned
     * token is stored with setToken; any failure returns false and stores nothing.
     */
    private suspend fun registerAccount(): Boolean {

        logDebug(TAG, "registerAccount() -> env: ${localDataManager.currentShopEnv()}")

        val lifeService = LifeServiceFactory.getLifeService(app, env = localDataManager.currentShopEnv())

        val response = lifeService.createAccount("", "", "", localDataManager.obscureDeviceId())

        when (response) {
            is Success -> {

                logDebug(TAG, "")

                localDataManager.setToken(response.data.token)

                return true

            }
            is Failure -> {

            }
        }

        return false

    }
}
