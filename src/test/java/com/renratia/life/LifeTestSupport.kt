package com.renratia.life

import android.app.Application
import android.content.ContextWrapper
import android.content.SharedPreferences
import android.content.pm.PackageInfo
import android.content.pm.ProviderInfo
import android.content.pm.Signature
import android.provider.Settings
import com.renratia.life.world.LifeContentProvider
import com.renratia.lifeshop.model.LifeServiceFactory
import com.renratia.lifeshop.model.LocalDataManager
import com.renratia.lifeshop.shop.ShopManager
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowContentResolver

/**
 * Test support for the life account tests: a fresh start for the singletons that keep an earlier
 * test's Application, a device id, and a sibling life app with the same signer and its own
 * LifeContentProvider over its own preferences.
 */
object LifeTestSupport {
    const val SIBLING = "com.renratia.tocalifefarm"

    fun freshStart(app: Application) {
        listOf(LocalDataManager::class.java to "INSTANCE", LifeServiceFactory::class.java to "service", ShopManager::class.java to "instance")
            .forEach { (type, field) -> type.getDeclaredField(field).apply { isAccessible = true }.set(null, null) }
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "5f2b8c41d09e7a36")
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signatures = arrayOf(Signature("0a0b"))
    }

    /** Installs the sibling app and its provider; returns the sibling's preferences. */
    fun installSibling(app: Application): SharedPreferences {
        val info = ProviderInfo().apply {
            authority = "$SIBLING.LifeContentProvider"
            packageName = SIBLING
            name = LifeContentProvider::class.java.name
        }
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = SIBLING
            providers = arrayOf(info)
            signatures = arrayOf(Signature("0a0b"))
        })
        val siblingContext = object : ContextWrapper(app) {
            override fun getPackageName() = SIBLING
            override fun getSharedPreferences(name: String, mode: Int): SharedPreferences = app.getSharedPreferences("$SIBLING.$name", mode)
        }
        ShadowContentResolver.registerProviderInternal(info.authority, LifeContentProvider().apply { attachInfo(siblingContext, info) })
        return siblingContext.getSharedPreferences("lifeserver", 0)
    }
}
