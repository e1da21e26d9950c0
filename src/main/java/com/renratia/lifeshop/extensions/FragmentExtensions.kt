package com.renratia.lifeshop.extensions

import android.graphics.Point
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.fragment.app.Fragment
import com.renratia.lifeshop.R

/* Screen helpers for the shop's fragments, and inflating into a parent. */

fun Fragment.currentScreenType(): ScreenType = when (getString(R.string.current_layout)) {
    "sw600dp" -> ScreenType.TABLET
    "phone" -> ScreenType.PHONE
    else -> ScreenType.UNKNOWN
}

/** The screen's size in pixels: x is the width, y the height. */
fun Fragment.viewportDimensions(): Point =
    resources.displayMetrics.let { Point(it.widthPixels, it.heightPixels) }

/** The map takes the upper part of the screen; the category rows scroll below it. */
fun Fragment.preferredMapHeight(): Int = (viewportDimensions().y * 0.55f).toInt()

/**
 * attachToRoot is false: the parent only supplies layout params, and the caller adds the view
 * itself, as a RecyclerView requires.
 */
fun ViewGroup.inflate(@LayoutRes layout: Int): View = LayoutInflater.from(context).inflate(layout, this, false)
