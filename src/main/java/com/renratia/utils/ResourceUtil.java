package com.renratia.utils;

import android.content.Context;

/** Reads resources by name, for values that a build may or may not define. */
public class ResourceUtil {
    /** The string resource of that name in the app's package, or null when there is none. */
    public static String getResourceString(Context context, String name) {
        // getIdentifier returns 0 when no resource has that name; 0 is never a valid resource id.
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        return id == 0 ? null : context.getString(id);
    }
}
