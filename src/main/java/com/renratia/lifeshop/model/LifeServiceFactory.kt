/*
 * Hands out one shared ILifeService for the ShopMode last asked for. MOCK gets MockLifeService,
 * and every other mode gets a LifeRepository for the device's store name. The service is built on
 * the first call and reused until a call passes a different mode. That call drops the cached
 * service and builds a new one.
 */
package com.renratia.lifeshop.model

import android.app.Application
import com.renratia.lifeshop.ShopMode
import com.renratia.lifeshop.extensions.Platform
import com.renratia.lifeshop.extensions.getCurrentPlatform

object LifeServiceFactory {
    @Volatile
    private var service: ILifeService? = null
    /**
     * Starts at MOCK, so a first MOCK call keeps the null service and builds it below.
     */
    var lastEnv: ShopMode = ShopMode.MOCK

    fun getLifeService(app: Application, env: ShopMode): ILifeService {

        if (env != lastEnv) {
            // env changed, recreate service
            service = null
            lastEnv = env
        }

        val currentService = service
        return if (currentService == null) {
            // Platforms other than Google and Amazon use the store name "mock".
            val store = when (getCurrentPlatform(app.applicationContext)) {
                Platform.GOOGLE -> "google"
                Platform.AMAZON -> "amazon"
                else -> "mock"
            }
            val newService = when (env) {
                ShopMode.MOCK -> MockLifeService(app.applicationContext)
                ShopMode.DEVELOP -> LifeRepository(app, store)
                ShopMode.STAGE -> LifeRepository(app, store)
                ShopMode.PRODUCTION -> LifeRepository(app, store)
            }
            service = newService
            newService
        } else {
            currentService
        } ?: throw NotImplementedError("Life Service was not initialized")
    }
}
