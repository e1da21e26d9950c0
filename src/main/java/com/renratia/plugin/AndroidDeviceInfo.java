package com.renratia.plugin;

import android.content.Context;

/**
 * Facts about the device and how the app came onto it.
 */
public class AndroidDeviceInfo {

    /** The package of the store that installed this app (e.g. com.android.vending), null if none. */
    public static String getAppStoreName(Context context) {
        // Asks about this app's own package, which is installed, so no IllegalArgumentException
        // arises.
        return context.getPackageManager().getInstallerPackageName(context.getPackageName());
    }
}
