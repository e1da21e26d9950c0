/*
 * Stores plugin data on external storage and copies asset bundles out of the APK or an expansion
 * zip into the app's private files directory. Playset strings are saved one file per key: each
 * save writes a temp file and then renames it, so a failed write keeps the old file, and load
 * reads the file back whole. A JSON file holds a pending scene name: JumpTo writes it, and
 * ShouldTransitionToScene reads it and removes it, both through createFileIfNotExisted,
 * getFileInJSONFromStorage and saveFileInJSONToStorage. The expansion zip is opened lazily and
 * cached on the singleton. Most failures are logged and returned as null, false or an empty JSON
 * object rather than thrown.
 */
package com.renratia.plugins.apptoapp;

import android.content.Context;
import android.os.Environment;

import com.google.android.vending.expansion.zipfile.APKExpansionSupport;
import com.google.android.vending.expansion.zipfile.ZipResourceFile;
import com.unity3d.player.UnityPlayer;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Used through the singleton from getInstance; the methods share one cached expansion zip and the
 * fixed file paths below.
 */
public class FileStorage {
    private static final String EXTENSION = ".txt";

    private static final String TAG = FileStorage.class.getSimpleName();
    /**
     * Built once at class load from the external storage root, so every path derived from it stays
     * fixed for the life of the process.
     */
    private static final String RENRATIA_PATH = Environment.getExternalStorageDirectory().toString() + "/renratia/";
    /**
     * JSON file that carries the pending "jumpto" scene; it is created holding "{}" when missing,
     * before each read.
     */
    private static final String APPS_VERSION = RENRATIA_PATH + "version.txt";
    /**
     * The key is appended after "playset_v" and then EXTENSION is added, so key "3" maps to
     * ".../renratia/playset_v3.txt".
     */
    private static final String PLAYSET_DATA = RENRATIA_PATH + "playset_v";
    /**
     * Single scratch file for save: it is deleted and recreated on every call, then renamed onto
     * the playset file.
     */
    private static final String TEMP = RENRATIA_PATH + "temp";
    private static final String KEY_JUMPTO = "jumpto";

    /**
     * Created on the first getInstance call and reused after that, so expFile is shared by every
     * caller.
     */
    private static FileStorage instance;

    /**
     * Stays null until an open succeeds; a failed open leaves it null, so the next
     * getExpansionFile call tries again.
     */
    private ZipResourceFile expFile = null;

    public static FileStorage getInstance() {

        if (instance == null) {
            instance = new FileStorage();
        }
        return instance;
    }

    /**
     * Opens the expansion zip for the installed versionCode, with 0 as the second version
     * argument, and caches the result; returns null if opening throws.
     */
    private ZipResourceFile getExpansionFile() {
        if (expFile == null) {
            try {
                expFile = APKExpansionSupport.getAPKExpansionZipFile(UnityPlayer.currentActivity, getVersionCode(), 0);
            } catch (IOException e) {
                Logging.logError(TAG, "Exception while getting Expansion file for version: " + getVersionCode(), e);
            }
        }
        return expFile;
    }

    /**
     * Writes data for a key through the temp file; null key or data only logs a warning and
     * touches no file.
     */
    void save(final String key, String data) {
        if (key != null && data != null) {
            Logging.log(TAG, String.format("Saving %s chars to playset file for key: %s. (%s)", data.length(), key, data));

            final String fileName = PLAYSET_DATA + key + EXTENSION;
            boolean ifCreatedTempfile = false;

            // if needed, create toca boca folder first
            File tocaFolder = new File(RENRATIA_PATH);
            // mkdir creates only the last folder level and its result is not checked; if it fails,
            // createNewFile below fails and save returns early.
            if (!tocaFolder.exists()) {
                tocaFolder.mkdir();
            }

            // Delete old temp file, if exist
            File tempFile = new File(TEMP);
            // A temp file left by an earlier failed save is removed so the write starts from an
            // empty file.
            if (tempFile.exists()) {
                Logging.log(TAG, "TempFile already exists. Deleting old file.");
                tempFile.delete();
            }

            // create empty temp file:
            try {
                // If the temp file cannot be created, save returns here and the existing playset
                // file is left untouched.
                tempFile.createNewFile();
            } catch (IOException e) {
                Logging.logError(TAG, "FAILED to create empty temp-file", e);
                return;
            }

            OutputStream output = null;
            try {
                Logging.logError(TAG, "Writing to temp file: " + tempFile.getAbsolutePath());
                output = new FileOutputStream(tempFile);
                // Encodes with the platform default charset; load decodes with the same default,
                // so both sides match on one device.
                output.write(data.getBytes());
                output.flush();

                Logging.log(TAG, "Temp file written");
                // Set only after write and flush succeed, so a failed write skips the rename; a
                // later close failure does not clear it.
                ifCreatedTempfile = true;

            } catch (IOException e) {
                Logging.logError(TAG, "value for PlaysetData FAILED to be written into temp-file", e);

            } finally {
                try {
                    if (null != output) {
                        output.close();
                    }
                } catch (IOException e) {
                    Logging.logError(TAG, "OutputStream of tempfile FAILED to close", e);
                }
            }

            // Only a fully written temp file replaces the stored playset.
            if (!ifCreatedTempfile) {
                // writing the temp file failed, keep the old playset file
                Logging.log(TAG, "tempfile is NOT created successfuly");
            } else {
                // Rename tempFile to playsetFile
                File playsetFile = new File(fileName);
                // Delete playsetFile if exists
                if (playsetFile.exists()) {
                    Logging.log(TAG, "playsetFile existed. Deleting old file.");
                    // The old file is removed first so the rename has a free target; if the rename
                    // then fails, the key has no file and load returns null.
                    playsetFile.delete();
                }
                // rename tempfile to playsetFile
                if (tempFile.renameTo(playsetFile)) {
                    Logging.log(TAG, "Moved tempfile to playsetFIle. Save playsetData executed successfully.");
                } else {
                    Logging.log(TAG, "tempfile failed to rename playsetData, FAILED to move file to " + playsetFile.getAbsolutePath());
                }
            }
        } else {
            Logging.logWarning(TAG, "Failed to save value from Unity. Key or value was null");
        }
    }

    /**
     * Removes the playset file for a key; null or whitespace-only keys are only logged.
     */
    void delete(String key) {
        if (key != null && !key.trim().isEmpty()) {
            final String fileName = PLAYSET_DATA + key + EXTENSION;
            File playsetFile = new File(fileName);
            if (playsetFile.exists()) {
                if (playsetFile.delete()) {
                    Logging.log(TAG, "playset_v" + fileName + EXTENSION + " is Deleted successfully");
                } else {
                    Logging.log(TAG, "playset_v" + fileName + EXTENSION + " is NOT Deleted successfully!");
                }
            } else {
                Logging.log(TAG, "playset_v" + fileName + EXTENSION + " is NOT existed, no need to delete");
            }
        } else {
            Logging.log(TAG, "No key supplied for delete.");
        }

    }

    /**
     * A null or blank key returns "", while a missing file or a read error returns null, so
     * callers can tell the two apart.
     */
    String load(String key) {
        if (key == null || key.trim().length() == 0) {
            return "";
        }

        Logging.log(TAG, "Loading data for key: " + key);
        final String fileName = PLAYSET_DATA + key + EXTENSION;

        File mFile = new File(fileName);
        if (!mFile.exists()) {
            Logging.logError(TAG, String.format("file doesnt exist for key: %s, FAILED to load data", key));
            return null;
        }

        // The buffer is sized from the file length cast to int, and a single read call fills it.
        byte[] content = new byte[(int) mFile.length()];

        FileInputStream input = null;
        try {
            input = new FileInputStream(mFile);
            input.read(content);
        } catch (IOException e) {
            Logging.logError(TAG, "playsetData file FAILED to load");
            return null;
        } finally {
            try {
                if (null != input) {
                    input.close();
                }
            } catch (IOException e) {
                Logging.logError(TAG, "BufferedInputStream FAILED to close when load playsetData");
            }
        }

        // Decoded with the default charset to mirror the getBytes call in save.
        String str = new String(content);
        Logging.log(TAG, "Load  returns "+ str);

        return new String(content);
    }

    /**
     * Takes a full path, not a key; returns the raw bytes, or null when the file is missing or
     * cannot be read.
     */
    byte[] readBytes(String fileName) {
        File mFile = new File(fileName);
        if (!mFile.exists()) {
            Logging.logError(TAG, String.format("Failed to read file at: %s. File doesnt exist", fileName));
            return null;
        }

        byte[] content = new byte[(int) mFile.length()];

        FileInputStream input = null;
        try {
            input = new FileInputStream(mFile);
            input.read(content);

            return content;
        } catch (IOException e) {
            Logging.logError(TAG, "playsetData file FAILED to load", e);
            return null;
        } finally {
            try {
                if (null != input) {
                    input.close();
                }
            } catch (IOException e) {
                Logging.logError(TAG, "BufferedInputStream FAILED to close when load playsetData");
            }
        }
    }

    // jump to method
    void JumpTo(String sceneToJump) {
        // Records a scene name under "jumpto" so that a later ShouldTransitionToScene call can
        // pick it up.
        String fileName = APPS_VERSION;
        createFileIfNotExisted(fileName);
        // An unreadable or non-JSON file comes back as an empty object, so the put still works and
        // the save rewrites a valid file.
        JSONObject appsversionJSONObject = getFileInJSONFromStorage(fileName);

        try {
            // put replaces any pending scene, so only the latest JumpTo value is kept.
            appsversionJSONObject.put(KEY_JUMPTO, sceneToJump);
        } catch (JSONException e) {
            Logging.logError(TAG, "FAILED to save jumpto value into JSON");
        }

        saveFileInJSONToStorage(appsversionJSONObject, fileName);
    }

    /**
     * One-shot read: returns the pending scene, or null when none is set, and clears it so the
     * next call returns null.
     */
    String ShouldTransitionToScene() {


        String fileName = APPS_VERSION;
        createFileIfNotExisted(fileName);
        JSONObject appsversionJSONObject = getFileInJSONFromStorage(fileName);

        String sceneToLoad = null;
        if (appsversionJSONObject.has(KEY_JUMPTO)) {
            try {
                // Any JSON value is turned into text with toString, so a stored number would come
                // back as its string form.
                sceneToLoad = appsversionJSONObject.get(KEY_JUMPTO).toString();
            } catch (JSONException e) {
                Logging.logError(TAG, "FAILED to get jumpto value - TransitionToScene");
                // On this path the key is neither removed nor saved, so a later call sees it
                // again.
                return null;
            }
        }
        // Removing and saving even when the key was absent rewrites the file in its current state.
        appsversionJSONObject.remove(KEY_JUMPTO);
        saveFileInJSONToStorage(appsversionJSONObject, fileName);

        return sceneToLoad;

    }

    /**
     * Makes sure the folder and the file exist, seeding a new file with "{}" so the next JSON
     * parse succeeds.
     */
    static void createFileIfNotExisted(String fileName) {
        File tocaFolder = new File(RENRATIA_PATH);
        // if needed, create toca boca folder first
        if (!tocaFolder.exists()) {
            // mkdirs also creates missing parent folders, unlike the mkdir call in save.
            tocaFolder.mkdirs();
        }

        File playsetFile = new File(fileName);
        // if needed, write an empty JSON object {} into the file
        if (!playsetFile.exists()) {
            try {
                playsetFile.createNewFile();
            } catch (IOException e) {
                Logging.logError(TAG, fileName + " is NOT existed, and FAILED to create");
            }

            OutputStream output = null;
            try {
                output = new FileOutputStream(playsetFile);
                // An empty JSON object is the starting content that getFileInJSONFromStorage
                // expects.
                output.write("{}".getBytes());
                output.flush();

            } catch (IOException e) {
                Logging.logError(TAG, "FAILED to create empty jsonfile in Storage");

            } finally {
                try {
                    if (null != output) {
                        output.close();
                    }
                } catch (IOException e) {
                    Logging.logError(TAG, "OutputStream FAILED to close when create file in Storage");
                }
            }
        }
    }

    /**
     * Reads the whole file as text and parses it; any failure yields a new empty JSONObject.
     */
    private JSONObject getFileInJSONFromStorage(String fileName) {
        String jsonString = null;
        File mFile = new File(fileName);
        // reading a non existing file will throw FileNotFoundException:
        FileInputStream input = null;
        try {
            input = new FileInputStream(mFile);
            FileChannel fc = input.getChannel();
            // Maps the full file length read-only and decodes it with the default charset.
            MappedByteBuffer bb = fc.map(FileChannel.MapMode.READ_ONLY, 0, fc.size());
            jsonString = Charset.defaultCharset().decode(bb).toString();

        } catch (IOException e) {
            Logging.logError(TAG, "FAILED to read file from Storage");

        } finally {
            try {
                if (null != input) {
                    input.close();
                }
            } catch (IOException e) {
                Logging.logError(TAG, "FileInputStream FAILED to close when read file from Storeage");
            }
        }
        // convert json String to JSONObject, if its not, delete the file.
        JSONObject mJSONObject = new JSONObject();
        try {
            mJSONObject = new JSONObject(jsonString);
        } catch (JSONException | NullPointerException e) {
            // delete non-json file
            mFile.delete();
            Logging.logError(TAG, "file fetched from Storage is NOT in JSON format, file deleted");
        }
        return mJSONObject;
    }

    /**
     * Writes the object's JSON text over the file, replacing its previous contents.
     */
    private void saveFileInJSONToStorage(JSONObject fileJSONObject, String fileName) {
        File mFile = new File(fileName);
        if (!mFile.exists()) {
            try {
                mFile.createNewFile();

            } catch (IOException e) {
                Logging.logError(TAG, "FAILED to create file when save a non-existent file to Storage");
            }
        }

        // This array is both the stream's source and the read buffer; the first read copies it
        // onto itself at offset 0, so the bytes are unchanged and the loop writes them in one
        // pass.
        byte[] buffer = fileJSONObject.toString().getBytes();

        InputStream input = null;
        OutputStream output = null;
        try {
            input = new ByteArrayInputStream(buffer);
            // Opening by name truncates the file, so a longer old content cannot survive after the
            // new text.
            output = new FileOutputStream(fileName);

            int len = 0;
            while ((len = input.read(buffer)) != -1) {
                output.write(buffer, 0, len);
            }
            output.flush();

        } catch (Exception e) {
            Logging.logError(TAG, "FAILED to save file to Storage");

        } finally {
            try {
                if (null != output) {
                    output.close();
                }
            } catch (IOException e) {
                Logging.logError(TAG, "OutputStream FAILED to close when save file in Storage");
            }
            try {
                if (null != input) {
                    input.close();
                }
            } catch (IOException e) {
                Logging.logError(TAG, "InputStream FAILED to close when save file in Storage");
            }
        }
    }

    /**
     * Copies an APK asset into the app's private files directory under a name built from the
     * version and the bundle's last path segment, matching getAssetBundlePath; returns false on
     * IOException.
     */
    Boolean copyFileFromApkToExternalStorage(String bundleName, String version) {

        // use only the file name part of the bundle path
        String outputName;
        // Example: "bundles/foo.unity3d" with version "v2" becomes "v2foo.unity3d"; a name without
        // "/" is trimmed and used whole.
        if (bundleName.contains("/")) {
            outputName = bundleName.substring(bundleName.lastIndexOf("/") + 1);
        } else {
            outputName = bundleName.trim();
        }

        outputName = version + outputName;
        File f = new File(outputName);
        Logging.log(TAG, "Outputname: " + outputName);

        if (f.exists()){
            Logging.log(TAG,"Output file existed: " + outputName + ". Deleting it....");
            f.delete();
        }

        Logging.log(TAG, String.format("copyFileFromApkToExternalStorage(%s) -> method called.", bundleName));


        InputStream input = null;
        FileOutputStream output = null;
        try {
            input = UnityPlayer.currentActivity.getAssets().open(bundleName);
            // MODE_PRIVATE replaces any existing file of this name in the app's files directory.
            output = UnityPlayer.currentActivity.openFileOutput(outputName, Context.MODE_PRIVATE);
            byte[] buffer = new byte[1024];
            int len = 0;
            while ((len = input.read(buffer)) != -1) {
                output.write(buffer, 0, len);
            }
            output.flush();
            // Returning from the try still runs the finally block, so both streams are closed
            // first.
            return true;

        } catch (IOException e) {
            Logging.logError(TAG, "value for PlaysetData FAILED to be written into temp-file", e);
            return false;

        } finally {
            if(input != null){
                try {
                    input.close();
                } catch (Exception ignored) {}
            }
            if(output != null){
                try {
                    output.close();
                } catch (IOException e){
                    Logging.logError(TAG,"OutputStream of tempfile FAILED to close",e);
                }
            }

        }
    }

    /**
     * The target is getAssetBundlePath, the same file the APK copy writes.
     */
    Boolean copyFileFromExpansionFileToExternalStorage(String bundleName, String version){
        // getAssetBundlePath returns an absolute path, so the delete and the write below act on
        // the same file.
        String outputName = getAssetBundlePath(bundleName, version);

        final File f = new File(outputName);

        if (f.exists()){
            Logging.log(TAG,"Output file existed: " + bundleName + ". Deleting it....");
            f.delete();
        }

        Logging.log(TAG, String.format("copyFileFromExpansionFileToExternalStorage(%s) -> method called. Output name: %s", bundleName,outputName));
        FileOutputStream output = null;
        InputStream inputData = null;
        // The whole entry is loaded into memory before writing, so peak memory use grows with the
        // entry size.
        try {
            //Read from main expansion file
            inputData = new ByteArrayInputStream(readFileFromExpansionFile(bundleName));
            // outputName is an absolute path, so it is opened directly
            output = new FileOutputStream(f);
            // Copies in 1024-byte chunks until the in-memory stream reports -1.
            byte[] buffer = new byte[1024];
            int len = 0;

            while ((len = inputData.read(buffer)) != -1) {
                output.write(buffer, 0, len);
            }
            output.flush();
            Logging.log(TAG,"File copied ok.");
            return true;
        }
        catch (IOException | NullPointerException e) { // NPE: the entry is not in the expansion file
            Logging.logError(TAG, "value for PlaysetData FAILED to be written into temp-file", e);
            return false;
        }
        finally {
            if(inputData != null){
                try {
                    inputData.close();
                } catch (Exception ignored) {}
            }

            if(output != null){
                try {
                    output.close();
                } catch (IOException e){
                    Logging.logError(TAG,"OutputStream of tempfile FAILED to close",e);
                }
            }
        }
    }

    /**
     * Uses the same "assets/" prefix as readFileFromExpansionFile; false when the zip cannot be
     * opened or has no such entry.
     */
    Boolean fileExistsInExpansionFile(String fileName){
        // Get expansion file.
        return (getExpansionFile() != null && getExpansionFile().getAssetFileDescriptor("assets/" + fileName)!=null);
    }

    /**
     * Reads a whole APK asset into memory; returns null on IOException, for example when the asset
     * does not exist.
     */
    byte[] readFileFromApk(String fileName){
        BufferedInputStream input = null;
        ByteArrayOutputStream output = null;
        try {
            input = new BufferedInputStream(UnityPlayer.currentActivity.getAssets().open(fileName));

            output = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len = 0;
            while ((len = input.read(buffer)) != -1) {
                output.write(buffer, 0, len);
            }
            output.flush();
            return output.toByteArray();

        } catch (IOException e) {
            Logging.logError(TAG, "value for PlaysetData FAILED to be written into temp-file", e);
            return null;

        } finally {
            if(input != null){
                try {
                    input.close();
                } catch (Exception ignored) {}
            }
            if(output != null){
                try {
                    output.close();
                } catch (IOException e){
                    Logging.logError(TAG,"OutputStream of tempfile FAILED to close",e);
                }
            }

        }
    }

    /**
     * Reads an entry under "assets/" from the cached expansion zip into a byte array, or returns
     * null.
     */
    byte[] readFileFromExpansionFile(String fileName){

        String relativePath = "assets/" + fileName;

        //If the expansion file is available
        if(getExpansionFile() != null){
            InputStream input = null;
            ByteArrayOutputStream output = null;
            try {
                //Read from main expansion file
                input = getExpansionFile().getInputStream(relativePath);
                output = new ByteArrayOutputStream();

                byte[] buffer = new byte[1024];
                int len = 0;

                while ((len = input.read(buffer)) != -1) {
                    output.write(buffer, 0, len);
                }

                output.flush();
                byte[] result = output.toByteArray();

                // result is never null at this point, since toByteArray always returns an array.
                Logging.log(TAG, "File read: " + (result != null ? result.length : "null") + " bytes.");
                return result;

            } catch (IOException e) {
                Logging.logError(TAG, "Exception while trying to read "+relativePath+" from expansion file.", e);
            }finally {
                if(input != null){
                    try {
                        input.close();
                    } catch (Exception ignored) {}
                }
                if(output!=null){
                    try{output.close();}catch (Exception ignored){}
                }
            }

        }
        // Reached when the zip is unavailable or when reading the entry threw IOException.
        Logging.log(TAG, "readFileFromExpansionFile("+relativePath+") -> Returning null ");
        return null;
    }

    /**
     * Any failure gives 0, which getExpansionFile then passes on when it opens the zip.
     */
    private int getVersionCode(){
        try {
            return UnityPlayer.currentActivity.getPackageManager().getPackageInfo(UnityPlayer.currentActivity.getPackageName(), 0).versionCode;
        } catch (Exception e) {}

        return 0;
    }

    /**
     * Example: "bundles/foo.unity3d" with "v2" gives <filesDir>/v2foo.unity3d; with no "/",
     * lastIndexOf is -1, so the substring starts at 0 and keeps the whole name.
     */
    public static String getAssetBundlePath(String bundleName,String versionKey){

        File f = new File(UnityPlayer.currentActivity.getFilesDir(),versionKey + bundleName.substring(bundleName.lastIndexOf("/") + 1));
        return f.getAbsolutePath();
    }
}
