/*
 * Exposes values from the preferences returned by getLifePrefs to other apps through a content
 * provider, selected by a single path segment under a package-specific authority. onCreate()
 * registers seven paths with the UriMatcher, and both query() and update() dispatch on the matched
 * code. query() answers with a one-row MatrixCursor, and can also run a blocking server
 * registration, create a device id, or clear the stored values. update() stores an account id, a
 * token or a device id. Unmatched URIs throw IllegalArgumentException in both methods.
 */
package com.renratia.life.world

import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.UriMatcher
import android.content.pm.PackageManager
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.util.Log

import com.renratia.Logging
import com.renratia.TocaConfiguration
import com.renratia.lifeshop.unity.LIFE_SERVER_ACCOUNTID_KEY
import com.renratia.lifeshop.unity.LIFE_SERVER_DEVICEID
import com.renratia.lifeshop.unity.LIFE_SERVER_HAS_REGISTERED
import com.renratia.lifeshop.unity.LIFE_SERVER_TOKEN_KEY
import com.renratia.lifeshop.unity.LIFE_SERVER_WORLDVERSION_KEY
import com.renratia.lifeshop.unity.getLifePrefs
import com.renratia.lifeshop.unity.obscureDeviceId
import com.renratia.lifeshop.unity.registerInCloud

import kotlinx.coroutines.runBlocking

class LifeContentProvider : ContentProvider() {

    /**
     * This is lazy because context is only available once the provider is attached. URIs match
     * only when their authority equals the package name plus ".LifeContentProvider".
     */
    private val authority: String by lazy {
        "${context?.packageName}.LifeContentProvider"
    }

    /**
     * The matcher returns NO_MATCH (-1) for every URI until onCreate adds the paths.
     */
    private val matcher: UriMatcher by lazy {
        UriMatcher(UriMatcher.NO_MATCH)
    }

    private val scope = StandaloneCoroutineScope()

    /**
     * Each path gets its own code from 1 to 7. For example, a URI with this authority and the path
     * token yields TOKEN_STATUS.
     */
    override fun onCreate(): Boolean {
        matcher.addURI(authority, ACCOUNTID_PATH, ACCOUNTID_STATUS)
        matcher.addURI(authority, VERSION_PATH, VERSION_STATUS)
        matcher.addURI(authority, TOKEN_PATH, TOKEN_STATUS)
        matcher.addURI(authority, REDEEM_PATH, REDEEM_STATUS)
        matcher.addURI(authority, REGISTER_PATH, REGISTER_STATUS)
        matcher.addURI(authority, DEVICE_PATH, DEVICE_STATUS)
        matcher.addURI(authority, RESET_PATH, RESET_STATUS)
        return true
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        return null
    }

    /**
     * This returns 1 after storing a non-empty string taken from the values, and 0 when the key is
     * missing, null or empty. A non-String value makes the cast throw ClassCastException. The
     * write uses apply(), so it is persisted asynchronously.
     */
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int {
        when(matcher.match(uri)) {
            ACCOUNTID_STATUS -> {
                // The values key here is "accountid", even though the URI path is "apps".
                val accountid = values?.get("accountid") as String? ?: ""
                if (accountid.isEmpty()) {
                    return 0
                }
                getLifePrefs(context!!).edit().putString(LIFE_SERVER_ACCOUNTID_KEY, accountid).apply()
                return 1
            }
            TOKEN_STATUS -> {
                val token = values?.get("token") as String? ?: ""
                if (token.isEmpty()) {
                    return 0
                }
                getLifePrefs(context!!).edit().putString(LIFE_SERVER_TOKEN_KEY, token).apply()
                return 1
            }
            DEVICE_STATUS -> {
                val device = values?.get("device") as String? ?: ""
                if (device.isEmpty()) {
                    return 0
                }
                getLifePrefs(context!!).edit().putString(LIFE_SERVER_DEVICEID, device).apply()
                return 1
            }
            else -> {
                // VERSION, REDEEM, REGISTER and RESET are query-only, so update() rejects them
                // here.
                throw IllegalArgumentException("Unsupported uri $uri")
            }

        }
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        return 0
    }

    /**
     * The same item type is returned for every URI, matched or not.
     */
    override fun getType(uri: Uri): String? {
        return "vnd.android.cursor.item/vnd.$authority.item"
    }

    /**
     * Each branch builds a fresh cursor with exactly one column and one row. Projection,
     * selection, arguments and sort order are ignored.
     */
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? {
        return when(matcher.match(uri)) {
            ACCOUNTID_STATUS -> {
                val cursor = MatrixCursor(arrayOf("accountid"))
                Logging.log(TAG, "ContentProvider URI match for accountid")
                cursor.newRow().add(accountId())
                cursor
            }
            VERSION_STATUS -> {
                val cursor = MatrixCursor(arrayOf("version"))
                Logging.log(TAG, "ContentProvider URI match for version")
                cursor.newRow().add(version())
                cursor
            }
            TOKEN_STATUS -> {
                val cursor = MatrixCursor(arrayOf("token"))
                Logging.log(TAG, "ContentProvider URI match for token")
                cursor.newRow().add(token())
                cursor
            }
            REDEEM_STATUS -> {
                val cursor = MatrixCursor(arrayOf("redeem"))
                Logging.log(TAG, "ContentProvider URI match for redeem")

                // Once registration has been recorded, the answer is always "registered". Before
                // that, redeemStatus() decides from the platform.
                val registered = getLifePrefs(context!!).getBoolean(LIFE_SERVER_HAS_REGISTERED, false)
                if (registered) {
                    cursor.newRow().add("registered")
                } else {
                    cursor.newRow().add(redeemStatus())
                }

                cursor
            }
            REGISTER_STATUS -> {
                val cursor = MatrixCursor(arrayOf("register"))
                val token: String = getLifePrefs(context!!).getString(LIFE_SERVER_TOKEN_KEY, "")!!
                // runBlocking holds the calling thread until registration finishes. The row is
                // then 1 on success and 0 otherwise.
                val success = runBlocking (scope.coroutineContext) {
                    registerOnServer(context, token)
                }
                cursor.newRow().add(if (success) 1 else 0)
                cursor
            }
            DEVICE_STATUS -> {
                val cursor = MatrixCursor(arrayOf("device"))
                Logging.log(TAG, "ContentProvider URI match for device")

                val existing: String = getLifePrefs(context!!).getString(LIFE_SERVER_DEVICEID, "")!!

                // The first query generates an id and stores it. Later queries return the stored
                // value until a reset or an update replaces it.
                when {
                    existing.isEmpty() -> {
                        val deviceId: String = obscureDeviceId(context!!)
                        getLifePrefs(context!!).edit()
                            .putString(LIFE_SERVER_DEVICEID, deviceId)
                            .apply()
                        cursor.newRow().add(deviceId)
                    }
                    !existing.isEmpty() -> {
                        cursor.newRow().add(existing)
                    }
                }

                cursor
            }
            RESET_STATUS -> {
                val cursor = MatrixCursor(arrayOf("reset"))
                Logging.log(TAG, "ContentProvider URI match for reset")

                // Reset sets the registered flag to false and writes null for the token, device
                // id, account id and world version. It always answers "Ok".
                val edit = getLifePrefs(context!!).edit()
                edit.putBoolean(LIFE_SERVER_HAS_REGISTERED, false)
                edit.putString(LIFE_SERVER_TOKEN_KEY, null)
                edit.putString(LIFE_SERVER_DEVICEID, null)
                edit.putString(LIFE_SERVER_ACCOUNTID_KEY, null)
                edit.putString(LIFE_SERVER_WORLDVERSION_KEY, null)
                edit.apply()
                cursor.newRow().add("Ok")
                cursor
            }
            else -> {
                throw IllegalArgumentException("Unsupported uri $uri")
            }
        }
    }

    /**
     * GooglePlay gives "launch", Kindle gives "simple", and any other platform gives "false".
     */
    private fun redeemStatus(): String {
        return when (getCurrentPlatform(context!!)) {
            TocaConfiguration.Platform.GooglePlay -> "launch"
            TocaConfiguration.Platform.Kindle -> "simple"
            else -> "false"
        }
    }

    private fun token(): String? {
        return getLifePrefs(context!!).getString(LIFE_SERVER_TOKEN_KEY, "")
    }

    private fun accountId(): String? {
        return getLifePrefs(context!!).getString(LIFE_SERVER_ACCOUNTID_KEY, "")
    }

    /**
     * getInt returns 0 for a missing key, so an absent entry yields "0". A null metaData bundle or
     * a failed lookup is logged and yields an empty string.
     */
    @Suppress("DEPRECATION")
    private fun worldversion(): String {
        return try {
            val applicationInfo = context?.packageManager?.getApplicationInfo(context!!.packageName, PackageManager.GET_META_DATA)
                    ?: throw Exception("Failed to get ApplicationInfo")
            applicationInfo.metaData.getInt("com.renratia.world.version").toString()
        } catch (e: Exception) {
            Log.e(TAG, "Failed to get version from AndroidManifest: ${e.message}")
            ""
        }
    }

    private fun version(): String {
        return try {
            // If the package lookup throws, the failure is logged and an empty string is returned.
            context!!.packageManager.getPackageInfo(context!!.packageName, 0).versionName
        } catch (e: Exception) {
            Log.e(TAG, "Failed to get version")
            ""
        }
    }

    /** Registers this app on the server (registerInCloud) when it holds a token; true when that succeeded. */
    private suspend fun registerOnServer(context: Context?, token: String): Boolean {
        // The && short-circuits, so an empty token returns false without calling registerInCloud.
        return token.isNotEmpty() && registerInCloud(context!!.applicationContext as Application)
    }

    /** The store this build is for, as the shell's configuration names it. */
    private fun getCurrentPlatform(context: Context): TocaConfiguration.Platform = TocaConfiguration.platform

    companion object {
        private val TAG = LifeContentProvider::class.java.simpleName

        private const val ACCOUNTID_PATH = "apps"
        private const val VERSION_PATH = "version"
        private const val TOKEN_PATH = "token"
        private const val REDEEM_PATH = "redeem"
        private const val REGISTER_PATH = "register"
        private const val DEVICE_PATH = "device"
        private const val RESET_PATH = "reset"

        /**
         * These codes must stay distinct and differ from NO_MATCH so that each path keeps its own
         * branch.
         */
        private const val ACCOUNTID_STATUS = 1
        private const val VERSION_STATUS = 2
        private const val TOKEN_STATUS = 3
        private const val REDEEM_STATUS = 4
        private const val REGISTER_STATUS = 5
        private const val DEVICE_STATUS = 6
        private const val RESET_STATUS = 7
    }
}
