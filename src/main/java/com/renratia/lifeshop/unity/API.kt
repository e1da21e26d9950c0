package com.renratia.lifeshop.unity

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.provider.Settings
import com.renratia.lifeshop.ShopMode
import com.renratia.lifeshop.extensions.Platform
import com.renratia.lifeshop.extensions.getCurrentTocaPlatform
import com.renratia.lifeshop.model.Failure
import com.renratia.lifeshop.model.LifeServiceFactory
import com.renratia.lifeshop.model.LocalDataManager
import com.renratia.lifeshop.model.Success
import com.renratia.lifeshop.utils.logDebug
import java.security.MessageDigest

const val LIFE_SERVER_ACCOUNTID_KEY = "lifeserver_accountid"
const val LIFE_SERVER_DEVICEID = "lifeserver_device"
const val LIFE_SERVER_HAS_REGISTERED = "lifeserver_hasregistered_on_server"
const val LIFE_SERVER_PREFS = "lifeserver"
const val LIFE_SERVER_TOKEN_KEY = "lifeserver_token"
const val LIFE_SERVER_URL_KEY = "lifeserver_url"
const val LIFE_SERVER_WORLDVERSION_KEY = "com.renratia.world.version"
const val PREFS_PLATFORM_KEY = "life_platform"
const val TAG = "com.renratia.life.API"

/////////////////////////////////////////////////////////////////////////////////////
/////////////////////////////////////////////////////////////////////////////////////
///////////////////////////// PUBLIC API ////////////////////////////////////////////
/////////////////////////////////////////////////////////////////////////////////////
/////////////////////////////////////////////////////////////////////////////////////

/**
 * Register in cloud
 */
suspend fun registerInCloud(app: Application, bundleId: String = app.packageName, retryOnUnauthorized: Boolean = false) : Boolean{
    val serviceUrl = getLifeBaseUrl(app)

    val productsUrl = "$serviceUrl/products/standalone"
    //payload
    val payload = "{ \"applicationId\": \"com.renratia.tocalifeworld\", \"productId\": \"$bundleId\", \"store\": \"toca\"}"

    // Suspends, without blocking the calling thread, until a token is found or an account is
    // created.
    val token = requestToken(app)
    // An empty token means no stored token, no token from other apps and a failed account
    // creation. Registration is then skipped and nothing is written to prefs.
    if(token.isEmpty()) {
        logDebug(TAG,  "Failed to login to service. Have no token, aborting request.")
        return false
    }

    // We need a token to post.
    val lifeService = LifeServiceFactory.getLifeService(app, ShopMode.PRODUCTION)
    val result = lifeService.registerStandalone(bundleId)
    return when(result) {
        is Success -> {
            //save that we have done it
            getLifePrefs(app).edit().putBoolean(LIFE_SERVER_HAS_REGISTERED, true).apply()
            true
        }
        is Failure -> {
            if(retryOnUnauthorized){
                // The retry passes retryOnUnauthorized = false, so there is at most one extra
                // attempt; its result is this call's result.
                return registerInCloud(app, bundleId, retryOnUnauthorized = false)
            }
            false
        }
    }
}

/**
 * Request a token
 */
suspend fun requestToken(context: Application, forceRefresh: Boolean = false): String {
    logDebug(TAG,  "requestToken(context, $forceRefresh)")
    val localData = LocalDataManager.getInstance(context)

    if (!forceRefresh) {
        logDebug(TAG,  "requestToken() -> Looking for token in private storage")
        //Check if we have it locally
        val storedToken = getLifePrefs(context).getString(LIFE_SERVER_TOKEN_KEY, "") ?: ""
        if (storedToken.isNotEmpty()) {
            return storedToken //return if we have one
        }


        logDebug(TAG,  "requestToken() -> Looking for token in other life apps")
        //First get it from other apps
        val otherAppToken = localData.getTokenFromLocalOrOtherApps()
        if (otherAppToken.isNotEmpty()) {
            // commit() writes synchronously here, while the other writes in this file use apply().
            getLifePrefs(context).edit().putString(LIFE_SERVER_TOKEN_KEY, otherAppToken).commit()
            return otherAppToken
        }
    }

    // No tokens yet, let's create an account.
    val lifeService = LifeServiceFactory.getLifeService(context, ShopMode.PRODUCTION)
    val deviceId = obscureDeviceId(context)
    // The account is created with empty first three arguments. Only the obscured device id
    // identifies it.
    when (val result = lifeService.createAccount("", "", "", deviceId)) {
        is Success -> {
            val token = result.data.token
            // An empty token from a successful response falls through to the final return ""
            // without being stored or propagated.
            if (token.isNotEmpty()) {
                getLifePrefs(context).edit().putString(LIFE_SERVER_TOKEN_KEY, token).apply()
                localData.setAndPropagateToken(token)
                return token
            }
        }
        is Failure -> {
            logDebug(TAG, "Failed to create account: ${result.exception.message}")
        }

    }
    // The empty string is the failure value that callers check for. It covers both a failed
    // request and an empty token.
    return ""
}

fun getLifePrefs(context: Context): SharedPreferences = context.getSharedPreferences(LIFE_SERVER_PREFS, Context.MODE_PRIVATE)
@JvmName("lifePrefs") fun Context.getLifePrefs(): SharedPreferences = getLifePrefs(this)

/**
 * Obscure the device id: a hex encoded SHA1 of the Android id, cached in the life prefs.
 */
fun obscureDeviceId(context: Context) : String {
    val prefs = getLifePrefs(context)
    // A non-empty cached value is returned as is, so the hash is computed once per install of
    // these prefs and later ANDROID_ID changes are not picked up.
    if(prefs.getString(LIFE_SERVER_DEVICEID, "")?.length ?: 0 > 0) {
        return prefs.getString(LIFE_SERVER_DEVICEID, "") ?: ""
    }
    val deviceId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
    val messageDigest = MessageDigest.getInstance("SHA1")
    messageDigest.reset()
    messageDigest.update(deviceId.toByteArray(Charsets.UTF_8))
    val digest = messageDigest.digest()
    var obscuredDeviceId = ""
    for (b in digest) {
        // Masking with 0xff and adding 0x100 gives a value from 0x100 to 0x1ff, so dropping the
        // first hex digit always leaves two digits per byte. For example, byte 0x0a becomes "10a"
        // and then "0a", and byte -1 becomes "1ff" and then "ff". A SHA1 digest is 20 bytes, so
        // the result is 40 lowercase hex characters.
        obscuredDeviceId += Integer.toString((b.toInt() and 0xff) + 0x100, 16).substring(1)
    }
    prefs.edit().putString(LIFE_SERVER_DEVICEID, obscuredDeviceId).apply()
    return obscuredDeviceId
}

private fun setStoredCurrentPlatform(context: Context, platform: String) {
    getLifePrefs(context).edit().putString(PREFS_PLATFORM_KEY, platform).apply()
}
/**
 * Get the current platform from local storage, or determine it.
 *
 * @param context context should be whatever your activity for current context is at.
 *
 * @return [Platform] platform - the current Platform
 *
 *
 */
private fun getStoredCurrentPlatform(context: Context): Platform {
    val currentPlatformStored =  getLifePrefs(context).getString(PREFS_PLATFORM_KEY, "") ?: ""
    currentPlatformStored.let {
        if (currentPlatformStored.isNotEmpty()) {
            try {
                // Older stored values "Kindle" and "GooglePlay" are rewritten to the enum names,
                // so that later reads go straight to Platform.valueOf.
                getLifePrefs(context).getString(PREFS_PLATFORM_KEY, "")?.let { platformFromPrefs ->
                    when (platformFromPrefs) {
                        "Kindle" -> {
                            setStoredCurrentPlatform(context, Platform.AMAZON.toString())
                            return Platform.AMAZON
                        }
                        "GooglePlay" -> {
                            setStoredCurrentPlatform(context, Platform.GOOGLE.toString())
                            return Platform.GOOGLE
                        }
                        else -> {} // else fall out of this when (intentionally)
                    }
                }
                // Any stored string that is not a Platform name makes valueOf throw. The catch
                // then falls through to detect the platform again and overwrite the bad value.
                return Platform.valueOf(currentPlatformStored)
            } catch (e: Exception) {
                logDebug(TAG, "Failed to parse platform") // Fall out, so the next section executes.
            }
        }
    }


    //First run - check applications
    val currentPlatform =  getCurrentTocaPlatform(context)
    setStoredCurrentPlatform(context, currentPlatform.toString())
    return currentPlatform
}


/**
 * Get base url from configuration
 */
fun getLifeBaseUrl(context: Context): String {
    // getIdentifier returns 0 when the lifeserver_url string resource is missing, and getString(0)
    // then throws Resources.NotFoundException.
    return context.resources.getString(context.resources.getIdentifier(LIFE_SERVER_URL_KEY, "string", context.packageName))
}
