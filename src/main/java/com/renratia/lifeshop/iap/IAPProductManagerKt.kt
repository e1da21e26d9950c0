/*
 * Picks the store manager from the platform detected on the application context: Google and Amazon
 * get their own managers, and any other platform gets the mock.
 */
@file:JvmName("IAPProductManagerKt")

package com.renratia.lifeshop.iap

import android.app.Application
import com.renratia.lifeshop.extensions.Platform
import com.renratia.lifeshop.extensions.getCurrentPlatform

/* Provides an instance of a platform specific IAPProductManager */
fun getIAPManager(app: Application): IAPProductManager = when (getCurrentPlatform(app.applicationContext)) {
    Platform.GOOGLE -> GoogleIAPManager.getInstance(app)
    Platform.AMAZON -> AmazonIAPManager.getInstance(app)
    else -> MockIAPManager.getInstance(app)
}
