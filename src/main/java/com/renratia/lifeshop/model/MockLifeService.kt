/*
 * Implements the service interface without any network. Every call returns a fixed or locally
 * built Success, except store content, which can return Failure. Store content is read from the
 * bundled MockProducts.json asset through the shared JSON parser, and that is the only call that
 * needs the context.
 */
package com.renratia.lifeshop.model

import android.content.Context
import com.renratia.lifeshop.utils.jsonparser
import com.renratia.lifeshop.utils.logDebug
import com.renratia.lifeshop.utils.logWarning
import java.util.UUID

class MockLifeService(
    val context: Context?
) : ILifeService {

    companion object {
        val TAG = MockLifeService::class.java.simpleName
    }

    override suspend fun versionCheck(version: String): LifeServerResult<VersionResponse> {
        return Success(
            VersionResponse("amazon", "1.1.1", false, false, false)
        )
    }

    override suspend fun registerStandalone(productId: String): Success<String> {
        return Success("ok")
    }

    override suspend fun getStoreContent(version: Int): LifeServerResult<LifeShopServerContent> {

        // A null context or missing assets makes the chain null, so the check inside use returns
        // Failure from the whole method; use closes the reader either way.
        val serverResponse = context?.assets?.open("MockProducts.json")?.bufferedReader().use {
            if (it == null) {
                logWarning(TAG, "InputStream was null!?")
                return Failure(Exception("Failed to read MockProducts"))
            }
            it.readText()
        }.let {
            // If the parser returns null, content with three empty lists is used instead.
            jsonparser.adapter(LifeShopServerContent::class.java).fromJson(it)
        } ?: LifeShopServerContent(emptyList(), emptyList(), emptyList())

        return Success(serverResponse)
    }

    override suspend fun getUnlockedScenes(): LifeServerResult<ScenesResponse> {
        return Success(
            ScenesResponse(
                listOf("bogus.scene.1", "bogus.scene.2"),
                listOf("bogus.content.1", "bogus.content.2")
            )
        )
    }

    override suspend fun claimProduct(request: RegisterProductRequest): LifeServerResult<RegisterProductResponse> {
        logDebug(TAG, "Claiming product: $request")
        return Success(
            RegisterProductResponse(
                "pack.mock",
                listOf("bogus.scene.1", "bogus.scene.2"),
                emptyList()
            )
        )
    }

    override suspend fun createAccount(
        name: String,
        email: String,
        password: String,
        deviceId: String
    ): LifeServerResult<TokenResponse> {
        logDebug(TAG, "Creating account: $name, $email, $deviceId")
        // Each call yields a new random token, so repeated accounts never share one.
        return Success(TokenResponse(UUID.randomUUID().toString()))
    }
}
