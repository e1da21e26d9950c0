package com.renratia.plugins

import android.app.Activity
import android.os.Environment
import com.renratia.plugins.jarfilereader.CachedFileStreamNativeBridge
import com.unity3d.player.UnityPlayer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowEnvironment

/** jarfilereader's ReadFile as Unity calls it: from the OBB when there is one, else from the APK's assets. */
@RunWith(RobolectricTestRunner::class)
class JarFileReaderTest {
    /**
     * Storage and UnityPlayer.currentActivity are set before the reader is called, as Unity would
     * have them.
     */
    private fun start(): Activity {
        // The apptoapp test's storage: the reader also fixes its OBB path once per process.
        ShadowEnvironment.setExternalStorageDirectory(AppToAppNativeBridgeTest.storage.toPath())
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        return Robolectric.buildActivity(Activity::class.java).setup().get().also { UnityPlayer.currentActivity = it }
    }

    @Test
    fun readFileFromApkThenObb() {
        val activity = start()
        // Removes an OBB another test may have left, so the first reads come from the APK.
        AppToAppNativeBridgeTest.obb.delete()
        val path = AppToAppNativeBridgeTest.UNITY_ASSETS
        assertArrayEquals(activity.assets.open("image.bin").readBytes(), CachedFileStreamNativeBridge.ReadFile(path + "image.bin"))
        assertNull(CachedFileStreamNativeBridge.ReadFile(path + "missing.bin"))

        AppToAppNativeBridgeTest.writeObb()
        assertArrayEquals(AppToAppNativeBridgeTest.bundle, CachedFileStreamNativeBridge.ReadFile(path + "bundles/a.unity3d"))
        // Once the OBB exists it replaces the APK's assets, so image.bin reads as null.
        assertNull(CachedFileStreamNativeBridge.ReadFile(path + "image.bin"))
        // Deleted again so later tests in this process start without an OBB.
        AppToAppNativeBridgeTest.obb.delete()
    }
}
