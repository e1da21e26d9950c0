/*
 * Loads whole files into memory as byte arrays, either through the APK's asset manager or from the
 * assets/ folder inside the main expansion zip. One lazily created instance holds the opened
 * expansion zip once it loads, and the zip is located using the app's version code. Both readers
 * copy in 1024-byte chunks into a ByteArrayOutputStream, close their streams in finally blocks,
 * and return null after logging any IOException. Both depend on UnityPlayer.currentActivity being
 * set before the first read.
 */
package com.renratia.plugins.jarfilereader;

import android.content.pm.PackageInfo;

import com.google.android.vending.expansion.zipfile.APKExpansionSupport;
import com.google.android.vending.expansion.zipfile.ZipResourceFile;
import com.renratia.Logging;
import com.unity3d.player.UnityPlayer;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Internal class used to abstract the location of the actual file.
 */
public class FileStorage {

    private static final String TAG = FileStorage.class.getSimpleName();
    /**
     * Kept once opened; while it stays null, every call to getExpansionFile tries to open it
     * again.
     */
    private ZipResourceFile expFile = null;

    private static FileStorage instance;

    /**
     * Created on first call; later calls return that same instance, and with it the cached zip.
     */
    public static FileStorage getInstance() {
        if (instance == null) {
            instance = new FileStorage();
        }
        return instance;
    }

    private ZipResourceFile getExpansionFile() {
        if (this.expFile == null) {
            try {
                // The main file version is the app's version code and the patch version is 0.
                this.expFile = APKExpansionSupport.getAPKExpansionZipFile(UnityPlayer.currentActivity, getVersionCode(), 0);
            } catch (IOException e) {
                Logging.logError(TAG, "Exception while getting Expansion file for version: " + getVersionCode(), e);
            }
        }

        return this.expFile;
    }

    /**
     * For "a.png" this opens assets/a.png inside the APK; a missing asset makes open throw an
     * IOException, so the method returns null.
     */
    byte[] readFileFromApk(String relativePath) {
        BufferedInputStream inStream = null;
        ByteArrayOutputStream tempFileStream = null;
        try {
            inStream = new BufferedInputStream(UnityPlayer.currentActivity.getAssets().open(relativePath));
            tempFileStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len;
            while ((len = inStream.read(buffer)) != -1) {
                tempFileStream.write(buffer, 0, len);
            }
            tempFileStream.flush();
            return tempFileStream.toByteArray();
        } catch (IOException e) {
            Logging.logError(TAG, "value for PlaysetData FAILED to be written into temp-file", e);
        } finally {
            if (inStream != null) {
                try {
                    inStream.close();
                } catch (Exception ex) {
                }
            }
            if (tempFileStream != null) {
                try {
                    tempFileStream.close();
                } catch (IOException e) {
                    Logging.logError(TAG, "OutputStream of tempfile FAILED to close", e);
                }
            }
        }
        return null;
    }

    /*
     * Reads a file from the assets folder inside the expansion file.
     * Returns null if there is no expansion file or reading fails.
     */
    byte[] readFileFromExpansionFile(String relativePath) {
        // Entries in the expansion zip keep the assets/ prefix, so "a.png" is looked up as
        // "assets/a.png".
        String path = "assets/" + relativePath;

        // Returns null at once when the zip cannot be opened, which also covers a version code of
        // 0 after a failed lookup.
        if (getExpansionFile() == null) {
            Logging.log(TAG, "readFileFromExpansionFile(" + path + ") -> Returning null ");
            return null;
        }


        InputStream inputStream = null;
        ByteArrayOutputStream tempFileStream = null;
        try {
            inputStream = getExpansionFile().getInputStream(path);
            tempFileStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len;
            while ((len = inputStream.read(buffer)) != -1) {
                tempFileStream.write(buffer, 0, len);
            }
            tempFileStream.flush();
            byte[] fileBytes = tempFileStream.toByteArray();
            Logging.log(TAG, "File read: " + (fileBytes != null ? fileBytes.length : "null") + " bytes.");
            return fileBytes;
        } catch (IOException e) {
            Logging.logError(TAG, "Exception while trying to read " + path + " from expansion file.", e);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception ex) {
                }
            }
            if (tempFileStream != null) {
                try {
                    tempFileStream.close();
                } catch (Exception ex) {
                }
            }
        }
        // Reached only after an IOException was caught above.
        Logging.log(TAG, "readFileFromExpansionFile(" + path + ") -> Returning null ");
        return null;
    }

    /**
     * Falls back to 0 when the package lookup throws; the exception is swallowed without a log
     * entry.
     */
    private int getVersionCode() {
        int ret = 0;
        try {
            PackageInfo pinfo = UnityPlayer.currentActivity.getPackageManager().getPackageInfo(UnityPlayer.currentActivity.getPackageName(), 0);
            ret = pinfo.versionCode;
        } catch (Exception ex) {
        }

        return ret;
    }
}
