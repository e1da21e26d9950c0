// Stand-in for APKExpansionSupport of Google's APK Expansion Zip Library (not served on Maven Central):
// opens the expansion files main.<version>.<package>.obb and patch.<version>.<package>.obb found in
// <external storage>/Android/obb/<package>/, the place the plugins look for them.
package com.google.android.vending.expansion.zipfile;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.IOException;

public class APKExpansionSupport {
    private final static String EXP_PATH = "/Android/obb/";

    /**
     * A version of 0 or less skips that file; a patch file's entries win over the main file's.
     * Returns null when neither file is there.
     */
    public static ZipResourceFile getAPKExpansionZipFile(Context ctx, int mainVersion, int patchVersion) throws IOException {
        String packageName = ctx.getPackageName();
        // This stub does not check the storage state, while the library looks for the files only
        // when external storage is mounted.
        File expPath = new File(Environment.getExternalStorageDirectory() + EXP_PATH + packageName);
        ZipResourceFile zipFile = null;
        String[] names = {mainVersion > 0 ? "main." + mainVersion : null, patchVersion > 0 ? "patch." + patchVersion : null};
        for (String name : names) {
            File file = new File(expPath, name + "." + packageName + ".obb");
            if (name != null && file.isFile()) {
                if (zipFile == null) {
                    zipFile = new ZipResourceFile(file.getPath());
                } else {
                    zipFile.addPatchFile(file.getPath());
                }
            }
        }
        return zipFile;
    }
}
