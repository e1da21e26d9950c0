/*
 * Robolectric tests that drive the apptoapp NativeBridge's static calls the way Unity does. They
 * check what the calls leave in storage, in the package manager and in the queue of started
 * activities. setUp points external storage at one temp directory and removes any expansion file,
 * then makes a fresh Activity the UnityPlayer's current activity. install adds target apps for the
 * jump and version tests. The storage, OBB path and bundle bytes in the companion are shared with
 * JarFileReaderTest.
 */
package com.renratia.plugins

import android.app.Activity
import android.content.ComponentName
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Bundle
import android.os.Environment
import android.util.Log
import com.renratia.plugins.apptoapp.Logging
import com.renratia.plugins.apptoapp.NativeBridge
import com.unity3d.player.UnityPlayer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowLog
import java.io.File
import java.nio.file.Files
import java.util.zip.CRC32
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** The apptoapp plugin as Unity calls it: key-value files, jumps, assets from the APK or the OBB, versions. */
@RunWith(RobolectricTestRunner::class)
class AppToAppNativeBridgeTest {
    companion object {
        // The plugin fixes its storage paths once per process, so every test uses the same storage.
        val storage: File = Files.createTempDirectory("apptoapp-storage").toFile()
        /**
         * Unity's URL form for an asset inside the APK. Tests append an asset path and expect it
         * to be looked up in the APK's assets, or under assets/ in the OBB when one exists.
         */
        const val UNITY_ASSETS = "jar:file:///data/app/com.renratia-1/base.apk!/assets/"
        val obb = File(storage, "Android/obb/com.renratia/main.1.com.renratia.obb")
        val bundle = "bundle for unity".toByteArray()

        /** Writes an expansion file the way the OBB tools do: entries under "assets/", stored. */
        fun writeObb() {
            obb.parentFile!!.mkdirs()
            ZipOutputStream(obb.outputStream()).use { zip ->
                zip.putNextEntry(ZipEntry("assets/bundles/a.unity3d").apply {
                    // A STORED entry needs its size and CRC set before its data is written, or
                    // ZipOutputStream throws a ZipException.
                    method = ZipEntry.STORED; size = bundle.size.toLong(); crc = CRC32().apply { update(bundle) }.value
                })
                zip.write(bundle)
            }
        }
    }

    private lateinit var activity: Activity

    @Before
    fun setUp() {
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath())
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        // Without this, an OBB left by assetsFromObb would hide the APK's assets from later tests,
        // as assetsFromObb shows for image.bin.
        obb.delete()
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        UnityPlayer.currentActivity = activity
    }

    private fun install(packageName: String, metaData: Bundle?) {
        shadowOf(activity.packageManager).installPackage(PackageInfo().apply {
            this.packageName = packageName
            applicationInfo = ApplicationInfo().apply { this.packageName = packageName; this.metaData = metaData }
        })
    }

    @Test
    fun saveLoadDelete() {
        // Key "7" is expected to land in renratia/playset_v7.txt under storage. After Delete, Load
        // gives null, while a blank key gives an empty string rather than null.
        NativeBridge.Save("7", "{\"cows\":3}")
        assertEquals("{\"cows\":3}", NativeBridge.Load("7"))
        assertTrue(File(storage, "renratia/playset_v7.txt").exists())
        NativeBridge.Delete("7")
        assertNull(NativeBridge.Load("7"))
        assertEquals("", NativeBridge.Load(" "))
    }

    @Test
    fun jumpToInstalledAppThenTransition() {
        install("com.renratia.farm", null)
        // The jump is expected to start the target package's RenraTiaMainActivity and keep the
        // scene. nextStartedActivity consumes the started intent.
        NativeBridge.JumpTo("com.renratia.farm", "Barn")
        assertEquals(ComponentName("com.renratia.farm", "com.renratia.activity.RenraTiaMainActivity"),
            shadowOf(activity).nextStartedActivity.component)
        // The scene is handed out once, so the second read gives null.
        assertEquals("Barn", NativeBridge.ShouldTransitionToScene())
        assertNull(NativeBridge.ShouldTransitionToScene())

        // For an app that is not installed, nothing starts and no scene is kept.
        NativeBridge.JumpTo("com.renratia.missing", "Barn")
        assertNull(shadowOf(activity).nextStartedActivity)
        assertNull(NativeBridge.ShouldTransitionToScene())

        // A version file that cannot be opened reads as an empty object and is written anew.
        val version = File(storage, "renratia/version.txt").apply { delete(); mkdirs() }
        assertNull(NativeBridge.ShouldTransitionToScene())
        assertTrue(version.isFile)
    }

    @Test
    fun versionsAndIdentifier() {
        // The playset version comes from the int metadata key com.renratia.playset.version. An app
        // without that metadata and an app that is not installed both give 0.
        install("com.renratia.farm", Bundle().apply { putInt("com.renratia.playset.version", 3) })
        install("com.renratia.plain", null)
        assertEquals(3, NativeBridge.GetPlaysetVersion("com.renratia.farm"))
        assertEquals(0, NativeBridge.GetPlaysetVersion("com.renratia.plain"))
        assertEquals(0, NativeBridge.GetPlaysetVersion("com.renratia.missing"))
        assertEquals("1.0", NativeBridge.GetNativeVersion())
        assertEquals("com.renratia", NativeBridge.GetBundleIdentifier())
    }

    @Test
    fun assetsFromApk() {
        val image = activity.assets.open("image.bin").readBytes()
        assertTrue(NativeBridge.FileExists(UNITY_ASSETS + "image.bin", "2"))
        assertTrue(NativeBridge.FileExists("mock/thumbnail.png", "2"))
        assertFalse(NativeBridge.FileExists(UNITY_ASSETS + "missing.bin", "2"))
        assertArrayEquals(image, NativeBridge.ReadAllFile(UNITY_ASSETS + "image.bin", "2", false))

        // The copy is expected in filesDir, named with the version prefix followed by the asset
        // name, so prefix "3" and image.bin give filesDir/3image.bin.
        val copied = NativeBridge.CopyAssetBundleToExternalStorage("image.bin", "2")
        assertArrayEquals(image, File(copied).readBytes())
        // With the last argument true, the read is expected to give the asset bytes for prefix "3"
        // as well, before any copy under that prefix exists.
        assertArrayEquals(image, NativeBridge.ReadAllFile(UNITY_ASSETS + "image.bin", "2", true))
        assertArrayEquals(image, NativeBridge.ReadAllFile(UNITY_ASSETS + "image.bin", "3", true))
        assertEquals(File(activity.filesDir, "3image.bin").path, NativeBridge.CopyAssetBundleToExternalStorage("image.bin", "3"))

        assertNull(NativeBridge.CopyAssetBundleToExternalStorage("missing.bin", "2"))
        assertNull(NativeBridge.ReadAllFile(UNITY_ASSETS + "missing.bin", "2", false))
        assertNull(NativeBridge.ReadAllFile(UNITY_ASSETS + "missing.bin", "2", true))
    }

    @Test
    fun appUpdateRefreshesEveryCopiedBundle() {
        val names = listOf("image.bin", "mock/thumbnail.png")
        // Both copies are overwritten with "stale" and then the app's versionCode is raised.
        // Copying again under the same prefix must restore the asset bytes, so copies have to be
        // refreshed when the installed version changes.
        val copies = names.map { File(NativeBridge.CopyAssetBundleToExternalStorage(it, "4")).apply { writeText("stale") } }
        shadowOf(activity.packageManager).getInternalMutablePackageInfo(activity.packageName).versionCode = 2
        names.forEach { NativeBridge.CopyAssetBundleToExternalStorage(it, "4") }
        names.zip(copies).forEach { (name, copy) -> assertArrayEquals(activity.assets.open(name).readBytes(), copy.readBytes()) }
    }

    @Test
    fun assetsFromObb() {
        writeObb()
        // With an OBB present, reads are expected to come only from it. Its bundle is found, while
        // image.bin, which sits in the APK, reads as missing.
        assertTrue(NativeBridge.FileExists(UNITY_ASSETS + "bundles/a.unity3d", "2"))
        assertFalse(NativeBridge.FileExists(UNITY_ASSETS + "bundles/b.unity3d", "2"))
        assertFalse(NativeBridge.FileExists(UNITY_ASSETS + "image.bin", "2"))
        assertArrayEquals(bundle, NativeBridge.ReadAllFile(UNITY_ASSETS + "bundles/a.unity3d", "2", false))
        assertArrayEquals(bundle, NativeBridge.ReadAllFile(UNITY_ASSETS + "bundles/a.unity3d", "2", true))
        assertTrue(NativeBridge.FileExists("bundles/a.unity3d", "2"))
        assertNull(NativeBridge.ReadAllFile(UNITY_ASSETS + "bundles/b.unity3d", "2", false))
        assertNull(NativeBridge.ReadAllFile(UNITY_ASSETS + "bundles/b.unity3d", "2", true))
    }

    @Test
    fun loggingSwitchIsShared() {
        // The apptoapp Logging and com.renratia.Logging are expected to share one switch. Enabling
        // through one shows in the other, and only the message logged while it was on reaches the
        // DEBUG log.
        Logging.enableDebugging()
        assertTrue(com.renratia.Logging.isDebuggingEnabled())
        com.renratia.Logging.log("apptoapp", "on")
        Logging.disableDebugging()
        assertFalse(Logging.isDebuggingEnabled())
        Logging.log("apptoapp", "off")
        assertEquals(listOf("on"), ShadowLog.getLogsForTag("apptoapp").filter { it.type == Log.DEBUG }.map { it.msg })
    }
}
