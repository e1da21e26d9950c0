/*
 * Exposes static entry points, called from Unity by name, that save, load and delete keyed values,
 * check for and read bundle files, copy them out to storage, launch another installed app and
 * report package versions. Files come from three places: an extracted copy at the path
 * FileStorage.getAssetBundlePath builds, the expansion file when one exists on mounted external
 * storage, or the app's packaged assets. FileExists tries them in that order, and ReadAllFile
 * picks among them by its flag. The expansion file path is worked out once per process under a
 * shared lock and kept in static fields. Extracted copies are replaced when isUpdated reports a
 * higher versionCode than the one recorded for that destination path.
 */
package com.renratia.plugins.apptoapp;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.util.Arrays;

public class NativeBridge {
	private static final String TAG = NativeBridge.class.getSimpleName();
	/**
	 * Class name of the activity JumpTo starts inside the receiving package; if the receiver
	 * declares no activity with exactly this name, startActivity throws ActivityNotFoundException.
	 */
	private static final String STARTING_ACTIVITY = "com.renratia.activity.RenraTiaMainActivity";
	/**
	 * Meta-data key that GetPlaysetVersion reads from the receiver's application info.
	 */
	private static final String PLAYSET_VERSION_METADATA_KEY = "com.renratia.playset.version";
	/**
	 * Cleared by the first expansionFilePath call; from then on _expansionPath is returned as
	 * cached.
	 */
	private static boolean _shouldCheckForExpansionFile = true;
	private static String _expansionPath = null;
	/**
	 * Guards both fields above, so concurrent first calls compute the path only once.
	 */
	private static Object lock = new Object();
	
	
	/**
	 * Save, Delete and Load only delegate to the FileStorage singleton with no checks of their
	 * own, so null keys or values reach it unchanged.
	 */
	public static void Save(String key, String value) {
		FileStorage.getInstance().save(key, value);
	}

	public static void Delete(String key) {
		FileStorage.getInstance().delete(key);
	}

	public static String Load(String key) {
		return FileStorage.getInstance().load(key);
	}

	/**
	 * A receiver that is not installed is only logged at verbose level, and nothing is recorded.
	 * Otherwise the scene name goes to FileStorage before the activity starts.
	 */
	public static void JumpTo(String receiverBundleId, String sceneName) {
		if(!isAppInstalled(receiverBundleId)) {
			Log.v(TAG, receiverBundleId + " is NOT installed!");
		} else {
			FileStorage.getInstance().JumpTo(sceneName);
			Intent i = new Intent();  
		    
		    // Explicit component with no action or extras; the scene name travels only through
		    // FileStorage, not through the intent.
		    i.setComponent(new ComponentName(receiverBundleId, STARTING_ACTIVITY)); 
		    UnityPlayer.currentActivity.startActivity(i);	
		}
	}

	private static void listAssets() {
		StringBuilder sb = new StringBuilder("NativeBridge.listAssets()");

		try {
			String[] fileList = UnityPlayer.currentActivity.getResources().getAssets().list("");

			for(String file : fileList) {
				sb.append(file + ", ");
			}
		} catch (Exception ex) {
			Logging.logError(TAG, "Exception while listing assets...", ex);
		}
	}

	/**
	 * Returns true as soon as an extracted copy exists at the bundle path, without consulting the
	 * expansion file or the APK. Any exception in the later lookups yields false.
	 */
	public static boolean FileExists(String path, String externalStoragePath){
		path = cleanPathJunk(path);
		boolean result;

        Logging.log(TAG, "NativeBridge.FileExists(" + path + ")");

        String bundlePath = FileStorage.getAssetBundlePath(path, externalStoragePath);
        File checkForAssetBundle = new File(bundlePath);

        if (checkForAssetBundle.exists()) {
            Logging.log(TAG, "File existed in internal storage already . (Path: " + bundlePath + ")");
            return true;
        }

        try{
            if(usesExpansionFile()) {
                Logging.log(TAG, "Uses expansion file.");

                result = FileStorage.getInstance().fileExistsInExpansionFile(path);
                Logging.log(TAG, "Check for file existence in expansion file for path: " + path + ". Returns: " + result);
            } else {
                Logging.log(TAG, "Not using expansion file. Yay!");

                // The asset manager lists one directory at a time, so the path is split at its
                // last slash. For example, "bundles/ui/menu" lists "bundles/ui" and searches it
                // for "menu". A path with no slash is searched in the asset root.
                if(path.contains("/")) {
                    String fileName = path.substring(path.lastIndexOf("/") + 1);
                    String pathForList = path.substring(0, path.lastIndexOf("/"));
                    result = Arrays.asList(UnityPlayer.currentActivity.getResources().getAssets().list(pathForList)).contains(fileName);
                } else {
                    result = Arrays.asList(UnityPlayer.currentActivity.getResources().getAssets().list("")).contains(path);
                }
            }
        }catch(Exception ex){
            Logging.logError(TAG, "Exception while checking assets for " + path, ex);
            return false;
        }
		return result;
	}
	
	private static String cleanPathJunk(String path) {
		String assetsPattern = "/assets";
		
		// Only a match after index 0 is stripped, with the slash after it, so "x/assets/a/b" becomes
		// "a/b" while a path starting with "/assets" is left as is.
		if(path.indexOf(assetsPattern) > 0) {
			return path.substring(path.indexOf(assetsPattern) + assetsPattern.length() + 1);
		}
		
		return path;
	}

	/**
	 * With shouldCopyToInternalStorage set, the file is extracted only when absent at the bundle
	 * path and is then read from there. Otherwise it is read straight from the expansion file when
	 * one exists, else from the APK.
	 */
	public static byte[] ReadAllFile(String absoluteFilePath, String externalStoragePath, boolean shouldCopyToInternalStorage){
		absoluteFilePath = cleanPathJunk(absoluteFilePath);		
		byte[] result = null;
		Logging.log(TAG, "NativeBridge.ReadAllFile(" + externalStoragePath + ", " + absoluteFilePath + ", " + shouldCopyToInternalStorage + ")");

		if(shouldCopyToInternalStorage) {
            String filepath = FileStorage.getAssetBundlePath(absoluteFilePath, externalStoragePath);
            
            File f = new File(filepath);
            
            Logging.log(TAG, "Extracting assets to internal storage");
            
            // Only a missing file triggers extraction, so an existing copy is read as is, without
            // the isUpdated check inside extractAssets. The returned path is only logged, and
            // readBytes is called on filepath whether or not extraction succeeded.
            if(!f.exists()){
            	String returnPath = extractAssets(absoluteFilePath, externalStoragePath);
            	Logging.log(TAG, "extractAssets returns: " + returnPath);
            }
            
            Logging.log(TAG, "Files extracted. Reading bytes form internal storage. File exist: " + new File(filepath).exists());
            result = FileStorage.getInstance().readBytes(filepath);
		} else if(usesExpansionFile()) {
			Logging.log(TAG, "Reading file " + absoluteFilePath + " directly from expansion file.");
			result = FileStorage.getInstance().readFileFromExpansionFile(absoluteFilePath);
		} else {
			Logging.log(TAG, "Reading file " + absoluteFilePath + " directly from apk file.");
			result = FileStorage.getInstance().readFileFromApk(absoluteFilePath);
		}
		return result;
	}

	/**
	 * Returns the destination path built from the file's last segment. An existing copy is reused
	 * unless isUpdated reports a newer build; in that case it is deleted and copied again. Null
	 * means the copy failed.
	 */
	private static String extractAssets(String absoluteFileName, String externalStoragePath){
		Logging.log(TAG, "extractAssets(" + absoluteFileName + ", " + externalStoragePath + ")");

		
	     String fileName = absoluteFileName;
	     
		// A slash at index 0 is left alone. For "bundles/menu" the substring keeps the slash, so
		// getAssetBundlePath receives "/menu".
		if(absoluteFileName.lastIndexOf("/")>0) {
			// strip out relative path
			 fileName = absoluteFileName.substring(absoluteFileName.lastIndexOf("/"));
		} 
		
	    String destPath = FileStorage.getAssetBundlePath(fileName, externalStoragePath);
	    
	    Logging.log(TAG, "extractAssets() -> destpath: " + destPath + ", fileName: " + fileName);
	    
	    File outfile = new File(destPath);
	    
	    if(outfile.exists()){
	    	// Because isUpdated stores the new versionCode, only the first check after an update
	    	// deletes the copy; later calls reuse whatever file is there.
	    	if(isUpdated(destPath)){
				Logging.log(TAG, "Deleting old file from storage.");
	    		outfile.delete();
	    	} else {
                Logging.log(TAG, "File is fresh. Returning absolute path.");
	    		return outfile.getAbsolutePath();
	    	}
	    }
		
		Boolean success;

		Logging.log(TAG, "extractAssets() -> Preparing to extract asset from " + (usesExpansionFile() ? "expansion file" : "apk"));
		
		if(usesExpansionFile()) {
			// The copy is given the full absoluteFileName, while destPath was built from the last
			// segment only.
			success = FileStorage.getInstance().copyFileFromExpansionFileToExternalStorage(absoluteFileName, externalStoragePath);
		} else {
			success = FileStorage.getInstance().copyFileFromApkToExternalStorage(absoluteFileName, externalStoragePath);
		}

		Logging.log(TAG, "extractAssets() -> Success: " + success + ". Destpath: " + destPath);
		
		if(!success) {
			Logging.log(TAG, "Failed to extract assets. Return null.");
			destPath = null;
		}

		return destPath;
	}

	public static String ShouldTransitionToScene(){
		return FileStorage.getInstance().ShouldTransitionToScene();
	}

	public static int GetPlaysetVersion(String recieverBundleIdentifier) {
		int playsetVersion = 0;
		ApplicationInfo ai;
		
		try{
			// GET_META_DATA is needed for ai.metaData to be filled; without it the bundle is null
			// and the version reads 0.
			ai = UnityPlayer.currentActivity.getPackageManager().getApplicationInfo(recieverBundleIdentifier, PackageManager.GET_META_DATA);
		}
		catch(PackageManager.NameNotFoundException e){
			Log.e(TAG, recieverBundleIdentifier + " is NOT installed");
			return playsetVersion;
		}
		
		// Missing meta-data or metadata key yields 0, the same value returned when the package is
		// not installed.
		if (ai.metaData != null) playsetVersion = ai.metaData.getInt(PLAYSET_VERSION_METADATA_KEY, 0);
		return playsetVersion;
		
	}
	
	/**
	 * "NoVersionFound" is returned only when the lookup of this app's own package throws. A
	 * manifest without a versionName yields null instead.
	 */
	public static String GetNativeVersion(){
		String nativeVersion = "NoVersionFound";
		
		try{
			nativeVersion = UnityPlayer.currentActivity.getPackageManager().getPackageInfo(UnityPlayer.currentActivity.getPackageName(), 0).versionName;	
		}
		catch(PackageManager.NameNotFoundException ex){
			Log.e(TAG, "FAILED to get NativeVersion");
		}
		
		return nativeVersion;
	}
	
	public static String GetBundleIdentifier(){
		return UnityPlayer.currentActivity.getPackageName().toString();
	}

	/**
	 * Returns true only on the first call for a bundle after the versionCode rises above the one
	 * stored for it, because it stores the new code at once; later calls for that bundle in the
	 * same build return false. A missing stored value reads as -1, so a first install counts as
	 * updated.
	 */
	private static Boolean isUpdated(String bundlePath) {
		try{
			int buildNumber;
			Context context = UnityPlayer.currentActivity;

			PackageManager manager = context.getPackageManager();
		    PackageInfo info = manager.getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
		    
		    buildNumber = info.versionCode;
		    
			// Preferences file "version" is keyed by destination path. For example, with 41 stored
			// and versionCode 42, 42 is written and true is returned; the next call compares 42 >
			// 42 and returns false. commit writes synchronously before the caller deletes the
			// file.
			if(buildNumber > context.getSharedPreferences("version", Context.MODE_PRIVATE).getInt(bundlePath, -1)){
				context.getSharedPreferences("version", Context.MODE_PRIVATE).edit().putInt(bundlePath, buildNumber).commit();
				return true;
			}
		}catch(Exception ex){
			Log.e(TAG, "Exception while getting version", ex);
		}
		
		return false;
	}
	
	/**
	 * Same reuse-or-replace steps as extractAssets, but the copy always comes from the APK, even
	 * when an expansion file exists. Returns the destination path, or null when the copy fails.
	 */
	public static String CopyAssetBundleToExternalStorage(String absoluteFileName, String externalStoragePath) {
    	String bundleName;
				
		// As in extractAssets, "dir/name" becomes "/name", keeping the slash, while a leading
		// slash alone is not stripped.
		if(absoluteFileName.lastIndexOf("/")>0) {
			bundleName = absoluteFileName.substring(absoluteFileName.lastIndexOf("/"));
		}
		else {
			bundleName = absoluteFileName;
		}
		
		String destPath = FileStorage.getAssetBundlePath(bundleName, externalStoragePath);
		
		Logging.log(TAG, String.format("CopyAssetBundleToExternalStorage(%s) -> Bundle name: %s, Dest path: %s", absoluteFileName, bundleName, destPath));
		
		File outfile = new File(destPath);
		
		if(outfile.exists()){
			if(isUpdated(destPath)) {
				outfile.delete();
			}
			else {
				Logging.log(TAG, "AssetBundle already exists. Just return path.");
				return outfile.getAbsolutePath();
			}
		}
		
		Boolean success = FileStorage.getInstance().copyFileFromApkToExternalStorage(absoluteFileName, externalStoragePath);
		
		if(!success) {
			Logging.log(TAG, "Failed to copy file from internal storage. Return null.");
			destPath = null;
		}
		
		return destPath;
	}

	/**
	 * getPackageInfo throws NameNotFoundException for an absent package, which is the only case
	 * that reports false.
	 */
	private static boolean isAppInstalled(String receiverBundleId) {
	    boolean installed = false;
	    try {
	    	UnityPlayer.currentActivity.getPackageManager().getPackageInfo(receiverBundleId, PackageManager.GET_META_DATA);
	        
	        installed = true;
	    } catch (PackageManager.NameNotFoundException e) {
	        installed = false;
	    }
	    return installed;
	}

    /**
     * The lookup runs at most once per process; the flag is cleared under the lock, so a failed
     * or skipped lookup leaves the path null for good.
     */
    private static String expansionFilePath() {
        synchronized (lock) {
            if(_shouldCheckForExpansionFile) {
                _shouldCheckForExpansionFile = false;

                if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    try {
                        PackageInfo pInfo = UnityPlayer.currentActivity.getPackageManager().getPackageInfo(UnityPlayer.currentActivity.getPackageName(), 0);
                        int versionCode = pInfo.versionCode;
                        // With versionCode 12 and package "p.q", the result is "<external
                        // storage>/Android/obb/p.q/main.12.p.q.obb". Only the main expansion file
                        // is considered, never a patch file.
                        String fileName = String.format("main.%s.%s.obb", versionCode, UnityPlayer.currentActivity.getPackageName());
                        String path = Environment.getExternalStorageDirectory().getAbsolutePath();

                        _expansionPath = String.format("%s/Android/obb/%s/%s", path, UnityPlayer.currentActivity.getPackageName(), fileName);
                    } catch(Exception ex) {
                        Logging.logError(TAG, "Exception while loooking up expansion file name: " + ex.getMessage(), ex);
                    }
                }
            }
        }

        return _expansionPath;
    }

	/**
	 * A cached non-null path is not enough: the file must also exist at the moment of the call.
	 * The answer can therefore change between calls while the path itself stays fixed.
	 */
	private static boolean usesExpansionFile() {
        return (expansionFilePath() != null)
                && (new File(expansionFilePath())).exists();
    }
}
