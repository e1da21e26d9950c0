package com.renratia.lifeshop.model

import android.app.Application
import com.jakewharton.retrofit2.adapter.kotlin.coroutines.CoroutineCallAdapterFactory
import com.renratia.lifeshop.unity.getLifeBaseUrl
import com.renratia.lifeshop.utils.jsonparser
import retrofit2.HttpException
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory
import java.io.IOException
import java.util.Locale

/**
 * Wraps any exception from the call in a Failure whose IOException carries errorMessage and the
 * original cause; an HttpException (a server answer such as 401) stays as it is, so callers can
 * tell it apart.
 */
internal suspend fun <T : Any> safeApiCall(call: suspend () -> LifeServerResult<T>, errorMessage: String) = try {
    call()
} catch (e: HttpException) {
    Failure(e)
} catch (e: Exception) {
    Failure(IOException(errorMessage, e))
}

/**
 * The life server client: ILifeServerApi over Retrofit at the string resource lifeserver_url,
 * with the stored token in the Authorization header; store names the shop platform.
 */
class LifeRepository(private val app: Application, private val store: String) : ILifeService {

    private val api: ILifeServerApi by lazy {
        Retrofit.Builder()
            .baseUrl(getLifeBaseUrl(app))
            .addConverterFactory(ScalarsConverterFactory.create())
            .addConverterFactory(MoshiConverterFactory.create(jsonparser))
            .addCallAdapterFactory(CoroutineCallAdapterFactory())
            .build()
            .create(ILifeServerApi::class.java)
    }

    private val token: String
        get() = LocalDataManager.getInstance(app).getToken()

    override suspend fun getStoreContent(version: Int): LifeServerResult<LifeShopServerContent> = safeApiCall({
        Success(api.getStoreContent(token, store, version, Locale.getDefault().language, true).await())
    }, "Failed to get store content")

    override suspend fun registerStandalone(productId: String): LifeServerResult<String> = safeApiCall({
        Success(api.registerStandalone(token, RegisterStandaloneRequest(productId)).await())
    }, "Failed to register standalone app $productId")

    override suspend fun claimProduct(request: RegisterProductRequest): LifeServerResult<RegisterProductResponse> = safeApiCall({
        Success(api.claimProduct(token, request).await())
    }, "Failed to claim product ${request.sku}")

    override suspend fun createAccount(name: String, email: String, password: String, deviceId: String): LifeServerResult<TokenResponse> = safeApiCall({
        Success(api.createToken(ProfileRequest(name, email, password, deviceId)).await())
    }, "Failed to create account")

    override suspend fun getUnlockedScenes(): LifeServerResult<ScenesResponse> = safeApiCall({
        Success(api.getUnlockedScenes(token).await())
    }, "Failed to get unlocked scenes")

    override suspend fun versionCheck(version: String): LifeServerResult<VersionResponse> = safeApiCall({
        Success(api.versionCheck(VersionRequest(store, version)).await())
    }, "Failed to check version")
}
