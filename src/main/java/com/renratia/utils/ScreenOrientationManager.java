/*
 * Maps the activity's requested orientation constant onto a smaller enum, with a fallback for
 * every constant not listed.
 */
package com.renratia.utils;

import android.app.Activity;
import android.content.pm.ActivityInfo;

/** The screen orientation that the activity asks for in its manifest. */
public class ScreenOrientationManager {
    public enum ScreenOrientation { SENSOR, SENSOR_PORTRAIT, PORTRAIT, SENSOR_LANDSCAPE, LANDSCAPE, UNSPECIFIED }

    public static ScreenOrientation getPreferredScreenOrientation(Activity activity) {
        switch (activity.getRequestedOrientation()) {
            case ActivityInfo.SCREEN_ORIENTATION_SENSOR: return ScreenOrientation.SENSOR;
            case ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT: return ScreenOrientation.SENSOR_PORTRAIT;
            case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT: return ScreenOrientation.PORTRAIT;
            case ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE: return ScreenOrientation.SENSOR_LANDSCAPE;
            case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE: return ScreenOrientation.LANDSCAPE;
            // Every other constant, for example SCREEN_ORIENTATION_REVERSE_LANDSCAPE,
            // SCREEN_ORIENTATION_USER or SCREEN_ORIENTATION_FULL_SENSOR, maps to UNSPECIFIED.
            default: return ScreenOrientation.UNSPECIFIED;
        }
    }
}
