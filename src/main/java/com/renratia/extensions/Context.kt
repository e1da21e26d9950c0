/*
 * Adds Activity helpers for reading the activity's manifest meta-data, finding a container view,
 * showing dialogs and toasts, and checking orientations. supportsOrientation compares a
 * Configuration orientation against the preferred orientation that screenOrientation fetches from
 * ScreenOrientationManager on every read.
 */
package com.renratia.extensions

import android.app.Activity
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.appcompat.app.AlertDialog

import com.renratia.Logging
import com.renratia.R
import com.renratia.utils.ScreenOrientationManager
import com.renratia.utils.ViewUtil

/**
 * Asks PackageManager for this activity's own ActivityInfo with meta-data included; the bundle is
 * null when the manifest declares none, and a failed lookup is logged and also yields null.
 */
fun Activity.getMetaData(): Bundle? {
    return try {
        packageManager.getActivityInfo(componentName, PackageManager.GET_META_DATA).metaData
    } catch (exception: PackageManager.NameNotFoundException) {
        Logging.logErrorWithException("Activity.getMetaData", "Exception while fetching metadata", exception)
        null
    }
}

/**
 * Passes the content frame to ViewUtil.getLeafView and returns the parent of the view it gets
 * back; the casts throw if either view is null or not a ViewGroup.
 */
fun Activity.getRootContainer(): ViewGroup {
    val topMostView = ViewUtil.getLeafView(this.findViewById<View>(android.R.id.content) as ViewGroup)
    return topMostView.parent as ViewGroup
}

/**
 * Each button runs its callback and closes the dialog; with cancelable false, back and outside
 * taps cannot close it, and when cancelable is true a cancel runs neither callback.
 */
fun Activity.alertYesOrNo(
    title: String?, message: String,
    yesLabel: String, onYes: () -> Unit,
    noLabel: String, onNo: () -> Unit,
    cancelable: Boolean = false,
    theme: Int = R.style.RenraTiaTheme_Dialog) {
    val builder = AlertDialog.Builder(this, theme)
    builder.setTitle(title)
        .setMessage(message)
        .setCancelable(cancelable)
        .setPositiveButton(yesLabel) { _, _ -> onYes() }
        .setNegativeButton(noLabel) { _, _ -> onNo() }
        .create().show()
}

/**
 * Same pattern as alertYesOrNo, with a single neutral button.
 */
fun Activity.alertNeutral(
    title: String, message: String,
    buttonLabel: String, onClick: () -> Unit,
    cancelable: Boolean = false,
    theme: Int = R.style.RenraTiaTheme_Dialog) {
    val builder = AlertDialog.Builder(this, theme)
    builder.setTitle(title)
        .setMessage(message)
        .setCancelable(cancelable)
        .setNeutralButton(buttonLabel) { _, _ -> onClick() }
        .create().show()
}

fun Activity.toast(message: CharSequence, duration: Int = Toast.LENGTH_SHORT) {
    Toast.makeText(this, message, duration).show()
}

val Activity.screenOrientation: ScreenOrientationManager.ScreenOrientation
    get() = ScreenOrientationManager.getPreferredScreenOrientation(this)

// Any orientation other than portrait or landscape is considered supported.
fun Activity.supportsOrientation(orientation: Int): Boolean {
    // Read once so every comparison in the chosen branch uses a single lookup.
    val screenOrientation = this.screenOrientation
    // Orientations other than portrait and landscape are treated as supported. PORTRAIT and
    // SENSOR_PORTRAIT accept portrait only, LANDSCAPE and SENSOR_LANDSCAPE landscape only; SENSOR
    // accepts both.
    return when (orientation) {
        // Example: a preferred LANDSCAPE gives false here, while SENSOR_PORTRAIT gives true.
        Configuration.ORIENTATION_PORTRAIT -> {
             screenOrientation == ScreenOrientationManager.ScreenOrientation.SENSOR ||
                    screenOrientation == ScreenOrientationManager.ScreenOrientation.SENSOR_PORTRAIT ||
                    screenOrientation == ScreenOrientationManager.ScreenOrientation.PORTRAIT
        }
        Configuration.ORIENTATION_LANDSCAPE -> {
             screenOrientation == ScreenOrientationManager.ScreenOrientation.SENSOR ||
                    screenOrientation == ScreenOrientationManager.ScreenOrientation.SENSOR_LANDSCAPE ||
                    screenOrientation == ScreenOrientationManager.ScreenOrientation.LANDSCAPE
        }
        else -> true
    }
}
