/*
 * Declares the life server's HTTP endpoints for Retrofit, and each call returns a Deferred that
 * the caller awaits. The store, product and scene calls send the token in the Authorization
 * header. The version check and account creation calls send no token, so they can run before any
 * token exists.
 */
package com.renratia.lifeshop.model

import kotlinx.coroutines.Deferred
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface ILifeServerApi {
    @POST("version")
    fun versionCheck(@Body versionRequest: VersionRequest): Deferred<VersionResponse>

    @POST("accounts")
    fun createToken(@Body profileRequest: ProfileRequest): Deferred<TokenResponse>

    /** Get store contents for a given platform  */
    @GET("shop/{platform}")
    fun getStoreContent(
        @Header("Authorization") token: String,
        @Path("platform") platform: String,
        @Query("version") version: Int,
        @Query("lang") language: String,
        @Query("filterPacks") filterPacks: Boolean): Deferred<LifeShopServerContent>

    /**
     * Answers with a plain string body, which Retrofit reads with its scalars converter rather
     * than as JSON.
     */
    @POST("products/standalone")
    fun registerStandalone(@Header("Authorization") token: String, @Body registerProductRequest: RegisterStandaloneRequest): Deferred<String>

    @POST("products")
    fun claimProduct(@Header("Authorization") token: String, @Body registerProductRequest: RegisterProductRequest): Deferred<RegisterProductResponse>
    
    @GET("scenes")
    fun getUnlockedScenes(@Header("Authorization") token: String): Deferred<ScenesResponse>
}
