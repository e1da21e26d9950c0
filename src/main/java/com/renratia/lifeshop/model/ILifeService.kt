/*
 * The shop's server operations as suspend calls. Each returns a LifeServerResult, which is either
 * a success value or a Failure.
 */
package com.renratia.lifeshop.model

import java.io.IOException

interface ILifeService {

    @Throws(IOException::class)
    suspend fun getStoreContent(version: Int): LifeServerResult<LifeShopServerContent>

    suspend fun registerStandalone(productId: String): LifeServerResult<String>

    suspend fun claimProduct(request: RegisterProductRequest): LifeServerResult<RegisterProductResponse>

    suspend fun createAccount(name: String, email: String, password: String, deviceId: String): LifeServerResult<TokenResponse>

    suspend fun getUnlockedScenes(): LifeServerResult<ScenesResponse>

    suspend fun versionCheck(version: String): LifeServerResult<VersionResponse>
}
