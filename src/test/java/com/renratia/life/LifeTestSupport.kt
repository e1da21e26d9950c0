package com.renratia.life

import android.app.Application
import android.content.ContextWrapper
import android.content.SharedPreferences
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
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
 * test's Application, a device id, and sibling life apps with the app's signer and their own
 * LifeContentProvider over their own preferences.
 */
object LifeTestSupport {
    /**
     * The sibling package installSibling uses when given none.
     */
    const val SIBLING = "com.renratia.tocalifefarm"

    fun freshStart(app: Application) {
        // Each singleton keeps its cached instance in a differently named static field.
        listOf(LocalDataManager::class.java to "INSTANCE", LifeServiceFactory::class.java to "service", ShopManager::class.java to "instance")
            .forEach { (type, field) -> type.getDeclaredField(field).apply { isAccessible = true }.set(null, null) }
        // bound to this test's app at once, before work left over from an earlier test can bind it to that one's
        LocalDataManager.getInstance(app)
        // A device id different from the one StartHost sets.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "5f2b8c41d09e7a36")
    }

    /**
     * Installs a sibling app with its StandaloneRedeemActivity and, unless [old] (a version from before
     * the provider), its LifeContentProvider; returns the sibling's preferences.
     */
    fun installSibling(app: Application, pkg: String = SIBLING, old: Boolean = false): SharedPreferences {
        val info = ProviderInfo().apply {
            authority = "$pkg.LifeContentProvider"
            packageName = pkg
            name = LifeContentProvider::class.java.name
        }
        // The app and its sibling get the same single signature, so a check that their signers
        // match passes.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signatures = arrayOf(Signature("0a0b"))
        val application = ApplicationInfo().also { it.packageName = pkg }
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = pkg
            applicationInfo = application
            activities = arrayOf(ActivityInfo().also { it.name = "$pkg.StandaloneRedeemActivity"; it.packageName = pkg; it.applicationInfo = application })
            // An old sibling has no provider, so nothing is registered for its authority below.
            if (!old) providers = arrayOf(info)
            signatures = arrayOf(Signature("0a0b"))
        })
        val siblingContext = object : ContextWrapper(app) {
            override fun getPackageName() = pkg
            // Preference names get the sibling's package as a prefix. For example, "lifeserver"
            // becomes "com.renratia.tocalifefarm.lifeserver", kept apart from the app's own in the
            // same process.
            override fun getSharedPreferences(name: String, mode: Int): SharedPreferences = app.getSharedPreferences("$pkg.$name", mode)
        }
        // Registering the provider lets the resolver reach the sibling at its authority.
        if (!old) ShadowContentResolver.registerProviderInternal(info.authority, LifeContentProvider().apply { attachInfo(siblingContext, info) })
        return siblingContext.getSharedPreferences("lifeserver", 0)
    }
}
