/*
 * Checks the server client that LifeServiceFactory hands out: the PRODUCTION service against
 * LifeServerStandIn, the MOCK service reading bundled content, and the Failure results the shop
 * reacts to. Before each test, freshStart clears the singletons, and the server is started. Calls
 * carry whatever token LocalDataManager holds, so each test first stores a token (or a stale one)
 * and then calls.
 */
package com.renratia.lifeshop.model

import android.app.Application
import com.renratia.life.LifeTestSupport
import com.renratia.lifeserver.LifeServerStandIn
import com.renratia.lifeshop.ShopMode
import com.renratia.lifeshop.shop.ShopManager
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import retrofit2.HttpException
import java.io.IOException

/**
 * The server client: LifeRepository (Retrofit at lifeserver_url) against the life server
 * stand-in in the server modes, MockLifeService in MOCK mode, and the failures the shop acts on.
 */
@RunWith(RobolectricTestRunner::class)
class LifeRepositoryTest {

    private val app: Application = RuntimeEnvironment.getApplication()
    private val local get() = LocalDataManager.getInstance(app)
    /**
     * Asked from the factory on every use rather than kept, so it follows the state freshStart
     * left.
     */
    private val service get() = LifeServiceFactory.getLifeService(app, ShopMode.PRODUCTION)

    /**
     * A Failure here ends the test with a ClassCastException instead of returning data.
     */
    private fun <T : Any> LifeServerResult<T>.data(): T = (this as Success<T>).data

    @Before
    fun setUp() {
        LifeTestSupport.freshStart(app)
        LifeServerStandIn.start()
    }

    @After
    fun tearDown() = LifeServerStandIn.stop()

    @Test
    fun everyCallReachesTheServerWithTheStoredToken() = runBlocking {
        assertTrue(service is LifeRepository)
        assertEquals(false, service.versionCheck("1.0").data().lockStore)
        // The new account's token is stored locally so every later call carries it.
        local.setToken(service.createAccount("", "", "", "device-1").data().token)

        val content = service.getStoreContent(1).data()
        assertEquals(listOf("pack.farm", "pack.farmhouse", "pack.barn"), content.packs.map { it.packId })
        assertTrue(content.packs.all { it.state == IAPState.locked && it.type == IAPType.entitlement })
        assertEquals(MediaType.thumbnail, content.packs[1].thumbnails[0].type)

        val receipt = ProductReceipt("GooglePlay", "order-1", GooglePayload("{}", "sig"))
        // Claiming the farmhouse sku with a GooglePlay receipt yields its pack, scene and content
        // ids.
        val claimed = service.claimProduct(RegisterProductRequest(sku = "com.renratia.tocalifeworld.farmhouse", receipt = receipt)).data()
        assertEquals(RegisterProductResponse("pack.farmhouse", listOf("scene.farmhouse"), listOf("content.farmhouse.kitchen")), claimed)
        assertEquals("ok", service.registerStandalone(LifeTestSupport.SIBLING).data())
        // Only after the claim and registerStandalone are both the farmhouse and barn scenes
        // unlocked, and the barn pack then shows unlocked in the store content.
        assertEquals(listOf("scene.farmhouse", "scene.barn"), service.getUnlockedScenes().data().scenes)
        assertEquals(IAPState.unlocked, service.getStoreContent(1).data().packs.first { it.packId == "pack.barn" }.state)
    }

    @Test
    fun mockModeReadsTheAssetContent() = runBlocking {
        val content = LifeServiceFactory.getLifeService(app, ShopMode.MOCK).getStoreContent(1).data()
        assertTrue(content.packs.isNotEmpty() && content.map.isNotEmpty() && content.categories.isNotEmpty())
    }

    @Test
    fun unknownTokenIsRefusedThenTheShopCreatesAnAccount() = runBlocking {
        local.setToken("stale-token")
        // A token the server doesn't know comes back as a Failure wrapping an HTTP 401, not as an
        // exception thrown.
        val refused = service.getUnlockedScenes() as Failure
        assertEquals(401, (refused.exception as HttpException).code())

        // With createAccountIfNeeded, ShopManager replaces the refused token with a new account's
        // and gets that account's empty scene lists.
        assertEquals(ScenesResponse(emptyList(), emptyList()), ShopManager(app).refreshUnlockedScenes(createAccountIfNeeded = true))
        assertNotEquals("stale-token", local.getToken())
    }

    @Test
    fun resetAndAnotherEnvironmentDropTheCachedToken() {
        local.setToken("token-1")
        local.resetLocalData()
        assertEquals("", local.getToken())
        local.setToken("token-2")
        // Switching environment clears the token, just as resetLocalData does.
        local.updateShopEnv(ShopMode.MOCK)
        assertEquals("", local.getToken())
    }

    @Test
    fun serverDownIsAFailure() = runBlocking {
        LifeServerStandIn.stop()
        // With the server stopped, the call returns a Failure holding an IOException instead of
        // throwing.
        val result = service.createAccount("", "", "", "device-1")
        assertTrue((result as Failure).exception is IOException)
    }
}
