/*
 * Keeps the shop's local state in the app's preferences: the shop environment, cached pack data
 * with a short expiry, unlocked and debug-unlocked scenes, registered SKUs, seen-pack tracking,
 * the auth token and a hashed device id. The token is also shared with other installed apps whose
 * content provider authority contains the provider name and whose signature matches this app's.
 * Reads go through an in-memory token cache first, then prefs, then those providers. updateShopEnv
 * wipes most stored keys so data from one environment never mixes with another. Callers get the
 * one instance from getInstance.
 */
package com.renratia.lifeshop.model

import android.app.Application
import android.content.ContentValues
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.ProviderInfo
import android.net.Uri
import android.provider.Settings
import com.squareup.moshi.JsonAdapter
import com.renratia.lifeshop.ShopMode
import com.renratia.lifeshop.extensions.getSafeCursorString
import com.renratia.lifeshop.unity.LIFE_SERVER_DEVICEID
import com.renratia.lifeshop.unity.LIFE_SERVER_TOKEN_KEY
import com.renratia.lifeshop.unity.getLifePrefs
import com.renratia.lifeshop.unity.obscureDeviceId
import com.renratia.lifeshop.utils.jsonparser
import com.renratia.lifeshop.utils.logDebug
import com.renratia.lifeshop.utils.logError
import com.renratia.lifeshop.utils.logWarning
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date

class LocalDataManager(private val app: Application) {

    companion object {
        private val TAG = LocalDataManager::class.java.simpleName
        private const val CONTENT_PROVIDER_NAME = "LifeContentProvider"
        private const val KEY_PACKS = "com.renratia.LifePacksKey"
        private const val KEY_DEVICEID = LIFE_SERVER_DEVICEID
        private const val KEY_SHOP_VERSION = "com.renratia.LifeVersionKey"
        private const val KEY_TOKEN = LIFE_SERVER_TOKEN_KEY
        private const val KEY_PRODUCTS = "com.renratia.LifeProductsKey"
        private const val KEY_SKUS = "com.renratia.LifeSkusKey"
        private const val KEY_SEEN = "com.renratia.LifeSeenContent"
        private const val KEY_HASUNSEEN = "com.renratia.LifeHasUnseenContent"
        private const val KEY_ENV = "com.renratia.Env"
        private const val KEY_SCENES = "com.renratia.ScenesResponse.scenes"
        private const val KEY_CONTENT = "com.renratia.ScenesResponse.content"
        private const val KEY_DEBUG_SCENE = "com.renratia.ScenesResponse.debug.scenes"
        private const val KEY_DEBUG_CONTENT = "com.renratia.ScenesResponse.debug.content"
        /**
         * Compared against Date().time values, so it is in milliseconds, i.e. 20 seconds.
         */
        const val expiry = 20000
        /**
         * Stored pack dates have second precision, so the expiry check in getLocalPacksData is
         * only accurate to about a second.
         */
        val dateformat = SimpleDateFormat("yyyy-MM-dd--HH:mm:ss")

        @Volatile
        private var INSTANCE: LocalDataManager? = null
        /**
         * Double-checked locking: the volatile read skips the lock once set, and the second null
         * check inside the lock stops two racing threads from each creating an instance.
         */
        fun getInstance(app: Application): LocalDataManager {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: LocalDataManager(app).also { INSTANCE = it }
            }
        }
    }

    private var currentEnv: ShopMode? = null
    /**
     * A missing key reads as "", and ShopMode.valueOf("") throws, as does any stored name that is
     * not a ShopMode. Either case lands in the catch, which persists PRODUCTION so later calls
     * take the fast path.
     */
    fun currentShopEnv(): ShopMode {
        return try {
            currentEnv ?: run {
                val envString = app.getLifePrefs().getString(KEY_ENV, "")
                val env = ShopMode.valueOf(envString ?: "")
                currentEnv = env
                env
            }
        } catch (e: Exception) {
            app.getLifePrefs().edit().putString(KEY_ENV, ShopMode.PRODUCTION.toString()).commit()
            currentEnv = ShopMode.PRODUCTION
            ShopMode.PRODUCTION
        }
    }

    /**
     * Changing to a different env clears the token cache, packs, SKUs, seen packs, the unseen flag
     * and unlocked scenes in one commit. Debug unlocks, the device id and the required version are
     * kept.
     */
    fun updateShopEnv(env: ShopMode) {
        val currentEnv = currentShopEnv()
        if (currentEnv == env) return
        this.currentEnv = env
        memToken = null
        val prefs = app.getLifePrefs()
        prefs.edit().run {
            putString(KEY_TOKEN, "")
            putString(KEY_PACKS, "")
            putStringSet(KEY_SKUS, setOf<String>())
            putStringSet(KEY_SEEN, setOf<String>())
            putBoolean(KEY_HASUNSEEN, false)
            putStringSet(KEY_SCENES, setOf<String>())
            putStringSet(KEY_CONTENT, setOf<String>())
            putString(KEY_ENV, env.toString())
            commit()
        }
    }

    /**
     * Merges into the stored sets, so duplicates collapse. For example, stored scenes {a, b} plus
     * incoming [b, c] gives {a, b, c}. Nothing is ever removed here; setUnlockedScenes replaces
     * instead.
     */
    fun appendUnlockedScenes(scenes: ScenesResponse) {
        logDebug(TAG, "appendUnlockedScenes($scenes)")
        val prefs = app.applicationContext.getLifePrefs()
        prefs.edit().run {
            val existing = getUnlockedScenes()
            putStringSet(KEY_SCENES, (existing.scenes + scenes.scenes).toSet())
            putStringSet(KEY_CONTENT, (existing.content + scenes.content).toSet())
            commit()
        }
    }

    fun setUnlockedScenes(scenes: ScenesResponse) {
        logDebug(TAG, "setUnlockedScenes($scenes)")
        val prefs = app.applicationContext.getLifePrefs()
        prefs.edit().run {
            putStringSet(KEY_SCENES, scenes.scenes.toSet())
            putStringSet(KEY_CONTENT, scenes.content.toSet())
            commit()
        }
    }

    fun getUnlockedScenes(): ScenesResponse {
        val scenes = app.applicationContext.getLifePrefs().getStringSet(KEY_SCENES, setOf<String>())!!.toList()
        val content = app.applicationContext.getLifePrefs().getStringSet(KEY_CONTENT, setOf<String>())!!.toList()
        logDebug(TAG, "getUnlockedScenes() -> scenes: $scenes, content: $content")
        return ScenesResponse(scenes, content)
    }

    /**
     * Each non-empty list is added to a copy of the stored set and written back. An empty list
     * leaves its key untouched.
     */
    fun addDebugUnlocks(data: ScenesResponse) {
        val prefs = app.applicationContext.getLifePrefs()
        if (!data.scenes.isEmpty()) {
            val debugScenes = (prefs.getStringSet(KEY_DEBUG_SCENE, emptySet()) ?: emptySet()).toMutableSet()
            debugScenes += data.scenes
            prefs.edit().putStringSet(KEY_DEBUG_SCENE, debugScenes).apply()
        }
        if (!data.content.isEmpty()) {
            val debugContent = (prefs.getStringSet(KEY_DEBUG_CONTENT, emptySet()) ?: emptySet()).toMutableSet()
            debugContent += data.content
            prefs.edit().putStringSet(KEY_DEBUG_CONTENT, debugContent).apply()
        }
    }

    /**
     * Mirrors addDebugUnlocks: ids not present are ignored, and an empty list skips that key
     * entirely.
     */
    fun removeDebugUnlocks(data: ScenesResponse) {
        val prefs = app.applicationContext.getLifePrefs()
        if (!data.scenes.isEmpty()) {
            val debugScenes = (prefs.getStringSet(KEY_DEBUG_SCENE, emptySet()) ?: emptySet()).toMutableSet()
            data.scenes.forEach { debugScenes.remove(it) }
            prefs.edit().putStringSet(KEY_DEBUG_SCENE, debugScenes).apply()
        }
        if (!data.content.isEmpty()) {
            val debugContent = (prefs.getStringSet(KEY_DEBUG_CONTENT, emptySet()) ?: emptySet()).toMutableSet()
            data.content.forEach { debugContent.remove(it) }
            prefs.edit().putStringSet(KEY_DEBUG_CONTENT, debugContent).apply()
        }
    }

    fun getDebugUnlocks(): ScenesResponse {
        val prefs = app.applicationContext.getLifePrefs()
        val scenes = prefs.getStringSet(KEY_DEBUG_SCENE, emptySet())?.toList() ?: emptyList()
        val content = prefs.getStringSet(KEY_DEBUG_CONTENT, emptySet())?.toList() ?: emptyList()
        return ScenesResponse(scenes, content)
    }

    /**
     * Returns null when nothing is stored or the JSON parses to null. Unless ignoreExpiry is set,
     * data older than expiry is cleared and null is returned. For example, a save at 12:00:00 read
     * at 12:00:25 fails the check, since 12:00:00 plus 20 s is before now.
     */
    fun getLocalPacksData(ignoreExpiry: Boolean = false): LifeShopServerContent? {
        val asString = app.getLifePrefs().getString(KEY_PACKS, "")
        if ((asString?.length ?: 0) == 0) {
            return null
        }
        val adapter: JsonAdapter<LocalPacksData> =
            jsonparser.adapter(LocalPacksData::class.java)
        val old = adapter.fromJson(asString!!)
        return if (old != null) {
            if (ignoreExpiry) {
                old.data
            } else if (dateformat.parse(old.date)!!.time + expiry < Date().time) {
                app.getLifePrefs().edit().putString(KEY_PACKS, null).apply()
                null
            } else {
                old.data
            }
        } else null
    }

    /**
     * Stamps the data with the current time, so every save, including re-saves from
     * unlockRedeemedChildpacksLocally, restarts the expiry window.
     */
    fun setLocalPacksData(data: LifeShopServerContent) {
        val date = dateformat.format(Date())
        val newData = LocalPacksData(date, data)
        val adapter: JsonAdapter<LocalPacksData> =
            jsonparser.adapter(LocalPacksData::class.java)
        val newDataAsJson = adapter.toJson(newData)
        app.getLifePrefs().edit().run {
            putString(KEY_PACKS, newDataAsJson)
            commit()
        }
    }

    /**
     * Uses the expiry-checked read, so an expired or absent cache only logs a warning. Matching
     * packs are mutated in place and then saved back.
     */
    fun unlockRedeemedChildpacksLocally(packageName: String) {
        val data: LifeShopServerContent? = getLocalPacksData()
        val packsToUnlock = packIdsForStandalone(packageName)
        if (data == null) {
            logWarning(TAG, "No packs found to update")
            return
        }
        data.packs.filter { packsToUnlock.contains(it.packId) }.forEach {
            it.state = IAPState.unlocked
        }
        setLocalPacksData(data)
    }

    fun getRequiredVersion(): Int {
        return app.getLifePrefs().getInt(KEY_SHOP_VERSION, 1)
    }

    fun setRequiredVersion(version: Int) {
        app.getLifePrefs().edit().putInt(KEY_SHOP_VERSION, version).apply()
    }

    /**
     * Clears the in-memory token along with the stored one, so the next getToken goes back to
     * prefs and other apps.
     */
    fun resetLocalData() {
        memToken = null
        app.getLifePrefs().edit().run {
            putString(KEY_PACKS, "").apply()
            putString(KEY_TOKEN, "").apply()
        }
    }

    /**
     * In-memory token cache. It is filled by getToken and setToken, and cleared by updateShopEnv
     * and resetLocalData.
     */
    private var memToken: String? = null

    fun getRegisteredSkus(): Set<String> {
        return app.getLifePrefs().getStringSet(KEY_SKUS, emptySet()) ?: emptySet()
    }
    /**
     * Union with the existing set: SKUs accumulate and are only cleared by updateShopEnv.
     */
    fun storeRegisteredSkus(skus: Set<String>) {
        val existing = getRegisteredSkus()
        app.getLifePrefs().edit().putStringSet(KEY_SKUS, (existing + skus).toSet()).commit()
    }

    /**
     * A blank cache triggers a fetch each time. If the fetch returns "", the cache stays blank, so
     * the next call looks up prefs and other apps again.
     */
    fun getToken(): String {
        // return token state for app instance -> if null, check other apps - else return empty string
        return if (memToken.isNullOrBlank()) {
            memToken = getTokenFromLocalOrOtherApps()
            logDebug(TAG, "Cached token was null, will store fetched token")
            memToken!!
        } else {
            memToken!!
        }
    }

    /**
     * Updates the cache and prefs but not other apps; setAndPropagateToken does that.
     */
    fun setToken(token: String) {
        memToken = token
        logDebug(TAG, "setToken()")
        app.getLifePrefs().edit().run { putString(KEY_TOKEN, token).commit() }
    }

    // SHA-1 of the Android id, cached in prefs after the first call
    fun obscureDeviceId(): String {
        var deviceId = ""
        if (!app.getLifePrefs().getString(KEY_DEVICEID, "").isNullOrEmpty()) {
            return app.getLifePrefs().getString(KEY_DEVICEID, "")!!
        }
        val androidId = Settings.Secure.getString(app.contentResolver, Settings.Secure.ANDROID_ID);
        val md = MessageDigest.getInstance("SHA1");
        md.reset();
        md.update(androidId.toByteArray());
        val sha1Code = md.digest();
        // Adding 256 forces three hex digits, and substring(1) keeps the last two. For example,
        // byte -1 gives 255+256=511, "1ff", then "ff"; byte 10 gives 266, "10a", then "0a". A
        // 20-byte digest becomes 40 characters.
        for (byte in sha1Code) {
            deviceId += ((byte.toInt() and 0xff) + 256).toString(16).substring(1);
        }
        app.getLifePrefs().edit().putString(KEY_DEVICEID, deviceId).apply()
        return deviceId
    }

    /**
     * Maps each installed app from standaloneBundleIds() to a state read from its provider's
     * /redeem URI. "simple" or "launch" means redeemable, "registered" means unlocked, and any
     * other string or a failed query means needsupdate. Any failure while listing packages gives
     * an empty map.
     */
    fun redeemableApps(): Map<String, IAPState> {
        logDebug(TAG, "redeemableApps()")
        val bundleIds = standaloneBundleIds()
        var map: MutableMap<String, IAPState> = mutableMapOf()
        logDebug(TAG, "redeemableApps() -> will check for bundle ids: $bundleIds")
        try {
            val packageManager = app.applicationContext.packageManager
            val packages: List<ApplicationInfo> =
                packageManager.getInstalledApplications(PackageManager.GET_META_DATA)
            val packageNames = packages.filter { bundleIds.contains(it.packageName) }.map { it.packageName }
            logDebug(TAG, "redeemableApps() -> found ${packageNames.size} installed apps")
            if (packageNames.isEmpty()) {
                return emptyMap()
            }
            map = packageNames.associateWith { pkg ->
                try {
                    val uri =
                        Uri.parse("content://" + pkg + "." + CONTENT_PROVIDER_NAME + "/redeem")
                    val cursor = app.applicationContext.contentResolver.query(
                        uri, null, null, null, null
                    )
                    return@associateWith when (getSafeCursorString(cursor, "")) {
                        "simple", "launch" -> IAPState.redeemable
                        "registered" -> IAPState.unlocked
                        else -> IAPState.needsupdate
                    }
                } catch (e: Exception) {
                    return@associateWith IAPState.needsupdate
                }
            }.toMutableMap()
            return map
        } catch (pnf: Exception) {
            logDebug(TAG, "Exception thrown when getting app status for $bundleIds. Ex: ${pnf.message}. $pnf")
            return emptyMap()
        }
    }

    /**
     * An empty token sends an empty device id, so clearing the token also clears the device id in
     * receiving apps. Each provider is updated in its own try. A failure skips only that provider,
     * but if the token update throws, that provider's device update is skipped too.
     */
    fun setAndPropagateToken(token: String) {
        // store the token and push it, with the device id, to the other apps' content providers
        logDebug(TAG, "setToken()")
        val deviceId = if (token != "") {
            obscureDeviceId(app)
        } else {
            ""
        }
        setToken(token)
        val packages: List<PackageInfo> = app.applicationContext.packageManager.getInstalledPackages(PackageManager.GET_PROVIDERS)
        val providers: List<ProviderInfo> = packages.mapNotNull { info -> info.providers?.asList() }.flatten()
        // Only providers whose authority contains the provider name and whose package passes
        // hasSameSigner receive the token.
        providers.filter { provider ->
            (provider.authority?.contains(CONTENT_PROVIDER_NAME) ?: false) &&
                hasSameSigner(provider.packageName)
        }.forEach { info ->
            try {
                val tokenValues = ContentValues(1).apply {
                    put("token", token)
                }
                app.applicationContext.contentResolver.update(
                    Uri.parse("content://${info.authority}/token"),
                    tokenValues, "", emptyArray()
                )
                val deviceIdValues = ContentValues(1).apply {
                    put("device", deviceId)
                }
                app.applicationContext.contentResolver.update(
                    Uri.parse("content://${info.authority}/device"),
                    deviceIdValues, "", emptyArray()
                )
            } catch (e: Exception) {
                logError(TAG, "Failed to update token or deviceid for provider with authority: ${info.authority}, name: ${info.name}, package: ${info.packageName}: ${e.message}")
            }
        }
    }

    /**
     * Prefs win whenever they hold a non-empty token. Otherwise, each package's provider array
     * yields its first matching provider's token. A package with no match throws inside first and
     * becomes "". Every package is queried before the first non-empty result is chosen, in
     * package-list order.
     */
    fun getTokenFromLocalOrOtherApps(): String {
        logDebug(TAG, "getToken()")
        // get token from local state - if null, check other apps - else return empty string
        val localToken = app.applicationContext.getLifePrefs().getString(KEY_TOKEN, "")
        return if((localToken?.length ?: 0) > 0) {
            app.applicationContext.getLifePrefs().getString(KEY_TOKEN, "") ?: ""
        } else {
            try {
                val packages: List<PackageInfo> = app.applicationContext.packageManager.getInstalledPackages(PackageManager.GET_PROVIDERS)
                val providers: List<Array<ProviderInfo>> = packages.mapNotNull { info -> info.providers }
                providers.map {
                    logDebug(TAG, "Will check providerinfos for legit contentprovider..")
                    try{
                        val info = it.first { provider ->
                            (provider?.authority?.contains(CONTENT_PROVIDER_NAME)
                                ?: false) && hasSameSigner(provider.packageName)
                        }
                        logDebug(TAG, "Fetching token from ${info.authority}")
                        val contentProvider = app.applicationContext.contentResolver.query(
                            Uri.parse("content://${info.authority}/token"),
                            null,
                            null,
                            null,
                            null
                        )
                        getSafeCursorString(contentProvider, "")
                    } catch (e: Exception){
                        ""
                    }
                }.first {it.length > 0}
            }catch (e: Exception){
                logDebug(TAG, "getToken() -> Failed to get propagated token.")
                ""
            }
        }
    }

    /**
     * Null or empty names fail early. Otherwise it requires SIGNATURE_MATCH between this app and
     * the other package, and any exception counts as a mismatch.
     */
    private fun hasSameSigner(packageName: String?): Boolean {
        if (packageName.isNullOrEmpty()) return false
        return try {
            app.applicationContext.packageManager.checkSignatures(app.packageName, packageName) ==
                PackageManager.SIGNATURE_MATCH
        } catch (e: Exception) {
            false
        }
    }

    fun hasUnseenContent(): Boolean {
        return app.applicationContext.getLifePrefs().getBoolean(KEY_HASUNSEEN, false)
    }

    /**
     * Sets the flag when any cached pack id is not in the seen set. For example, seen {a} with
     * packs [a, b] gives true. Expired or missing pack data gives an empty list, so the flag
     * becomes false.
     */
    fun evaluateUnseenShopContent() {
        val prefs = app.applicationContext.getLifePrefs()
        val seenPacks = prefs.getStringSet(KEY_SEEN, emptySet()) ?: emptySet<String>()
        val packs = getLocalPacksData()
        val availablePacks: List<String> = packs?.packs?.map { it.packId } ?: emptyList()
        prefs.edit()
            .putBoolean(KEY_HASUNSEEN, availablePacks.any { !seenPacks.contains(it) }).apply()
    }

    /**
     * Adds every currently cached pack id to the seen set and clears the flag. The set only grows,
     * so ids of packs no longer offered stay marked as seen.
     */
    fun resetUnseenShopContent() {
        val prefs = app.applicationContext.getLifePrefs()

        val packs = getLocalPacksData()
        val availablePacks: List<String> = packs?.packs?.map { it.packId } ?: emptyList()

        val seenPacks = prefs.getStringSet(KEY_SEEN, emptySet()) ?: emptySet<String>()

        val unseenPacks = availablePacks.filter { !seenPacks.contains(it) }
        val newSeenPacks = (unseenPacks.toSet() + seenPacks)
        prefs.edit().putStringSet(KEY_SEEN, newSeenPacks).apply()
        prefs.edit().putBoolean(KEY_HASUNSEEN, false).apply()
    }

}
