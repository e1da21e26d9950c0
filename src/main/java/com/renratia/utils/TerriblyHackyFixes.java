/*
 * Attaches a barely visible image view to the activity's layout and searches storage for an
 * expansion file named after the app's version code and package. The search first builds an
 * ordered list of candidate directories. External storage and app external-files locations are
 * included only when storage is mounted, and fixed system paths are always added. Each candidate
 * is then scanned depth-first, first as given and then under a subdirectory named after the
 * package. The first match's canonical path is returned, or an empty string if nothing is found.
 */
package com.renratia.utils;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Environment;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.renratia.Logging;
import com.renratia.R;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

public class TerriblyHackyFixes
{
    private static final String TAG = TerriblyHackyFixes.class.getSimpleName();

    /**
     * Each call adds a new image view to the container and never removes an earlier one.
     */
    public static void viewOverlayAlphaBug(final Activity activity)
    {
        Logging.log(TAG, "viewOverlayAlphaBug");

        final ImageView imageView = new ImageView(activity);

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);

        layoutParams.setMargins(0, 0, 0, 0);
        imageView.setPadding(0, 0, 0, 0);
        imageView.setImageResource(R.drawable.x86);
        layoutParams.gravity = Gravity.BOTTOM | Gravity.LEFT;

        // The pixel is kept nearly transparent rather than hidden.
        imageView.setBackgroundColor(Color.TRANSPARENT);
        imageView.setAlpha(0.1f);

        imageView.setLayoutParams(layoutParams);

        // The container is found on the calling thread, but the view is added inside
        // runOnUiThread, because the view hierarchy may only be changed on the UI thread.
        View rootContainer = ViewUtil.getRootContainer(activity);
        View leafView = ViewUtil.getLeafView(rootContainer);
        final ViewGroup container = (ViewGroup) leafView.getParent();

        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                Logging.log(TAG, "x86 hack pixel added");
                container.addView(imageView);
            }
        });
    }

    /**
     * The package lookup can throw NameNotFoundException, and building canonical paths can throw
     * IOException.
     */
    public static String findThalesExpansionFile(Activity activity) throws IOException, NoSuchMethodException, IllegalAccessException, IllegalArgumentException, InvocationTargetException, PackageManager.NameNotFoundException {
        String app_package_name = activity.getPackageName();
        PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(app_package_name, 0);
        // The version code is part of the searched file name, so an expansion file from another
        // version is never matched.
        int app_version_code = packageInfo.versionCode;

        // These suffixes are appended to each external prefix in the order listed, and that order
        // decides which match wins when several exist.
        String[] locations = new String[] {
            "/Android/obb/thales/content",
            "/Android/thales/content",
            "/thales/content/Android/obb",
            "/Android/obb",
            "/thales/content/Android",
            "/Android",
            "/thales/content",
            "/thales",
        };

        // These absolute paths are tried only after every external candidate.
        String[] systemLocations = new String[] {
            "/system/glibc/Android/obb/thales/content",
            "/system/glibc/Android/thales/content",
            "/system/glibc/thales/content/Android/obb",
            "/system/glibc/thales/content/Android",
            "/system/glibc/thales/content",
            "/system/glibc/thales",
            "/thales/content/Android/obb",
            "/thales/content",
            "/thales",
        };

        List<String> paths = new ArrayList<String>();
        String externalStorageState = Environment.getExternalStorageState();

        // Check emulated storage space.
        if (externalStorageState.equals(Environment.MEDIA_MOUNTED)) {
            // With the location "/Android/obb", the candidate becomes "<storage
            // root>/Android/obb".
            String external_emulated_prefix = Environment.getExternalStorageDirectory().getCanonicalPath();
            for (String location: locations) {
                paths.add(external_emulated_prefix + location);
            }

            // May return null if external storage is not currently mounted.
            File externalFilesDir = activity.getExternalFilesDir(null);
            if (null != externalFilesDir) {
                String external_app_files_prefix = externalFilesDir.getCanonicalPath();
                for (String location: locations) {
                    paths.add(external_app_files_prefix + location);
                }
                // The external files directory itself is tried last among its own candidates.
                paths.add(external_app_files_prefix);
            }
        }

        // Check system images.
        for (String location: systemLocations)
        {
            paths.add(location);
        }

        // With version code 42 and package com.example.app, this gives
        // "main.42.com.example.app.obb".
        final String obb_file_name = "main." + app_version_code + "." + app_package_name + ".obb";

        // For each candidate, the whole subtree is scanned first. Only if that finds nothing is
        // "<dir>/<package>/" scanned. The loop stops at the first hit.
        for (String pathDirectory: paths) {
            Log.d(TAG, "***** Looking for " + obb_file_name + " in: " + pathDirectory);
            String foundObbPath = findFirstFileRecursively(pathDirectory, obb_file_name);
            if (null == foundObbPath) {
                Log.d(TAG, "***** Looking for " + obb_file_name + " in: " + pathDirectory + "/" + app_package_name);
                foundObbPath = findFirstFileRecursively(pathDirectory + "/" + app_package_name + "/", obb_file_name);
            }
            if (null != foundObbPath) {
                Log.d(TAG, "***** Found OBB at: " + foundObbPath);
                return foundObbPath;
            }
        }

        // An empty string, not null, means no file was found, so callers must test for it.
        return "";
    }

    // Recursively scan a directory for a file with a given name.
    private static String findFirstFileRecursively(String rootDirectory, String fileName) throws IOException
    {
        final File dir = new File(rootDirectory);

        // A missing root, or one that is not a directory, returns null without error, so
        // nonexistent candidates cost only an existence check.
        if ((true == dir.exists()) && (true == dir.isDirectory())) {
            // NOTE: returns a NotNull canonical form of the file's path.
            Log.i(TAG, "***** Directory [" + dir.getCanonicalPath() + "] exists, scanning for obb.");
            // Retrieve all files within the path, looking explicitly for an OBB
            // with the name specified (if found, return that). If a directory is
            // found, recursively call this function until files are found or all
            // directories scanned.
            final File [] files = dir.listFiles();

            // listFiles returns null when the directory cannot be read. This is logged and treated
            // as "not found" rather than thrown.
            if (null == files)
            {
                Log.w(TAG,"Could not list directory: [" + dir.getCanonicalPath() + "] read permission might be missing.");
            }
            else
            {
                // The scan is depth-first in listFiles order, which the File API leaves
                // unspecified. When duplicates exist, the returned match depends on that order.
                for (final File file : files) {

                    if (true == file.exists()) {
                        if ((true == file.isFile()) && (true == file.getName().equals(fileName))) {
                            return file.getCanonicalPath();
                        } else if (true == file.isDirectory()) {
                            String expansionFile = findFirstFileRecursively(file.getCanonicalPath(), fileName);
                            if (expansionFile != null) return expansionFile;
                        }
                    }
                }
            }
        }

        return null;
    }
}
