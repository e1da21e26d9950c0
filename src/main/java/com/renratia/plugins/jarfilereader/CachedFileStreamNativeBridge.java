/*
 * Returns a file's bytes for a path relative to the assets folder, reading from the main expansion
 * .obb when that file exists on external storage and otherwise from the APK's assets. ReadFile
 * strips everything up to "/assets/" from the path, then usesExpansionFile decides the source and
 * the work is handed to the FileStorage singleton. The expected .obb path is computed once per
 * process by expansionFilePath and cached in static fields, while its existence is checked on
 * every read. A null result from storage passes straight back to the caller.
 */
package com.renratia.plugins.jarfilereader;

import android.content.pm.PackageInfo;
import android.os.Environment;

import com.renratia.Logging;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Jar Reader plugin for Android that reads files from the .obb expansion file or, if there is none, from the apk.
 */
public class CachedFileStreamNativeBridge {

    private static final String TAG = CachedFileStreamNativeBridge.class.getSimpleName();

    private static Object lock = new Object();
    /**
     * Cleared on the first lookup even when it fails, so a failed or unmounted lookup leaves
     * _expansionPath null and every later read goes to the APK.
     */
    private static boolean _shouldCheckForExpansionFile = true;
    private static String _expansionPath = null;

    public CachedFileStreamNativeBridge() {
    }

    private void unlock(String password) {
        Logging.log(TAG, String.format("unlock(%s)", password));
    }

    private Map<String, Boolean> getAppStatuses(String[] appNames) {
        return new HashMap<String, Boolean>();
    }

    private static String cleanPathJunk(String path) {
        // Only a "/assets" found after position 0 is stripped, along with everything before it
        // and the slash after it; "x/assets/a.png" becomes "a.png" (8 is the length of "/assets/").
        if (path.indexOf("/assets") > 0) {
            return path.substring(path.indexOf("/assets") + 8);
        }

        return path;
    }

    /**
     * Returns null when the chosen source cannot supply the file; there is no fallback from the
     * expansion file to the APK.
     */
    public static byte[] ReadFile(String AbsoluteFilePathIncludingFileName) {
        AbsoluteFilePathIncludingFileName = cleanPathJunk(AbsoluteFilePathIncludingFileName);
        Logging.log(TAG, "NativeBridge.ReadFile(" + AbsoluteFilePathIncludingFileName + ")");

        if (usesExpansionFile()) {
            Logging.log(TAG, "Reading file " + AbsoluteFilePathIncludingFileName + " directly from expansion file.");
            return FileStorage.getInstance().readFileFromExpansionFile(AbsoluteFilePathIncludingFileName);
        }

        Logging.log(TAG, "Reading file " + AbsoluteFilePathIncludingFileName + " directly from apk file.");
        return FileStorage.getInstance().readFileFromApk(AbsoluteFilePathIncludingFileName);

    }

    private static String expansionFilePath() {
        if (_shouldCheckForExpansionFile) {
            _shouldCheckForExpansionFile = false;
            synchronized (lock) {
                // With external storage not mounted, no path is built and the result stays null.
                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    try {
                        PackageInfo pinfo = UnityPlayer.currentActivity.getPackageManager().getPackageInfo(UnityPlayer.currentActivity.getPackageName(), 0);
                        // For versionCode 12 and package com.example.app this gives
                        // main.12.com.example.app.obb, placed under <external
                        // storage>/Android/obb/com.example.app/.
                        String mainFileName = String.format("main.%s.%s.obb", pinfo.versionCode, UnityPlayer.currentActivity.getPackageName());
                        _expansionPath = String.format("%s/Android/obb/%s/%s", Environment.getExternalStorageDirectory().getAbsolutePath(), UnityPlayer.currentActivity.getPackageName(), mainFileName);
                    } catch (Exception e) {
                        Logging.logError(TAG, "Exception while loooking up expansion file name: " + e.getMessage(), e);
                    }
                }
            }
        }

        return _expansionPath;
    }

    private static boolean usesExpansionFile() {
        // The second call returns the cached field, so the lookup cost is paid only once.
        return expansionFilePath() != null && new File(expansionFilePath()).exists();
    }

}
