/*
 * Drives LifeContentProvider through the app's ContentResolver, then checks requestToken and
 * registerInCloud against LifeServerStandIn. Before each test, freshStart clears the cached
 * singletons and binds LocalDataManager to this test's app, and the server is started; tearDown
 * stops it. The query helper reads the first column of the first row, and the update helper
 * returns the row count the provider reports. Tests depend on the order of their own steps,
 * because each write changes the stored token or registration that later reads see.
 */
package com.renratia.life.world

import android.app.Application
import android.content.ContentValues
import android.net.Uri
import com.renratia.life.LifeTestSupport
import com.renratia.lifeserver.LifeServerStandIn
import com.renratia.lifeshop.model.LocalDataManager
import com.renratia.lifeshop.unity.obscureDeviceId
import com.renratia.lifeshop.unity.registerInCloud
import com.renratia.lifeshop.unity.requestToken
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The provider sibling apps read and write (through a ContentResolver, at the manifest's
 * authority), and the account calls behind it: requestToken's three sources and registerInCloud,
 * against the life server stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class LifeContentProviderTest {

    private val app: Application = RuntimeEnvironment.getApplication()
    private val resolver get() = app.contentResolver

    /**
     * The default authority is the app's own. Passing a sibling's authority reaches the provider
     * that installSibling registered. A null cursor fails the test at the !!.
     */
    private fun query(path: String, authority: String = "com.renratia.LifeContentProvider"): String =
        resolver.query(Uri.parse("content://$authority/$path"), null, null, null, null)!!.use { it.moveToFirst(); it.getString(0) }

    /**
     * Always goes to the app's own authority. The tests treat a count of 1 as stored and 0 as
     * refused.
     */
    private fun update(path: String, key: String, value: String) =
        resolver.update(Uri.parse("content://com.renratia.LifeContentProvider/$path"), ContentValues().apply { put(key, value) }, null, null)

    @Before
    fun setUp() {
        // Must come before any LocalDataManager use, so a token or singleton from an earlier test
        // is not read here.
        LifeTestSupport.freshStart(app)
        LifeServerStandIn.start()
    }

    @After
    fun tearDown() = LifeServerStandIn.stop()

    @Test
    fun updatesAreStoredAndReadBackAndEmptyValuesAreRefused() {
        assertEquals(1, update("apps", "accountid", "account-7"))
        assertEquals(1, update("token", "token", "token-7"))
        // An empty value is refused, so 0 rows change and nothing is stored for the device.
        assertEquals(0, update("device", "device", ""))
        assertEquals("account-7", query("apps"))
        assertEquals("token-7", query("token"))
        // one token for every path: the one a sibling app pushes is the one the shop sends, and back
        assertEquals("token-7", LocalDataManager.getInstance(app).getToken())
        LocalDataManager.getInstance(app).setToken("token-9")
        assertEquals("token-9", query("token"))
    }

    @Test
    fun versionRedeemDeviceAndReset() {
        assertEquals("1.0", query("version"))
        assertEquals("launch", query("redeem"))
        val device = query("device")
        // The device path gives 40 lowercase hex digits, the same value obscureDeviceId computes.
        assertTrue(device, device.matches(Regex("[0-9a-f]{40}")))
        assertEquals(device, obscureDeviceId(app))
        update("token", "token", "token-8")
        assertEquals("Ok", query("reset"))
        // After reset the stored token reads back as the empty string.
        assertEquals("", query("token"))
    }

    @Test
    fun registerAsksTheServerWithTheStoredToken() {
        // Register reads "0" until requestToken has stored a token, then "1", and redeem moves
        // from "launch" to "registered".
        assertEquals("0", query("register"))
        val token = runBlocking { requestToken(app) }
        assertEquals(token, query("token"))
        assertEquals("1", query("register"))
        assertEquals("registered", query("redeem"))
    }

    /**
     * An unknown path reaches the caller as IllegalArgumentException through the resolver.
     */
    @Test(expected = IllegalArgumentException::class)
    fun unknownPathIsRefused() {
        query("profile")
    }

    @Test
    fun requestTokenTakesLocalThenSiblingThenNewAccountAndPropagatesIt() {
        val sibling = LifeTestSupport.installSibling(app)
        sibling.edit().putString("lifeserver_token", "sibling-token").commit()
        // With no local token, the sibling's stored token is taken. Once a local token is written,
        // it wins over the sibling.
        assertEquals("sibling-token", runBlocking { requestToken(app) })
        update("token", "token", "local-token")
        assertEquals("local-token", runBlocking { requestToken(app) })

        // forceRefresh skips both sources and creates an account. Its token is pushed into the
        // sibling's provider, and the obscured device id goes into the sibling's preferences.
        val created = runBlocking { requestToken(app, forceRefresh = true) }
        assertTrue(created.isNotEmpty() && created != "local-token")
        assertEquals(created, query("token", "${LifeTestSupport.SIBLING}.LifeContentProvider"))
        assertEquals(obscureDeviceId(app), sibling.getString("lifeserver_device", ""))
    }

    @Test
    fun registerInCloudFailsWithoutServer() {
        assertTrue(runBlocking { registerInCloud(app) })
        // After stopping the server and resetting, no token is cached. The failed registration
        // then returns false and leaves the token empty.
        LifeServerStandIn.stop()
        LifeTestSupport.freshStart(app)
        query("reset")
        assertFalse(runBlocking { registerInCloud(app) })
        assertEquals("", query("token"))
    }
}
