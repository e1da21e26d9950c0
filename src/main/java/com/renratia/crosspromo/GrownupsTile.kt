/*
 * Shows and hides an image tile in the top-left corner of the activity's root container. show
 * builds the ImageView only on its first call and adds it to the root once. Later calls only set
 * it visible, and hide sets it GONE without removing it, so the same view is reused. Both methods
 * check tileIsVisible on the calling thread, then change the view inside a coroutine on the main
 * dispatcher.
 */
package com.renratia.crosspromo

import android.app.Activity
import android.graphics.Color
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView

import com.renratia.Logging
import com.renratia.R
import com.renratia.TocaConfiguration
import com.renratia.extensions.getRootContainer
import com.renratia.view.Tile

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class GrownupsTile : Tile() {
    private val TAG = GrownupsTile::class.java.simpleName

    fun show(activity: Activity) {
        Logging.log(TAG, "show()")
        // Returns before launching anything when the tile already shows, so repeated show calls
        // cost nothing.
        if (this.tileIsVisible(activity)) {
            return
        }

        this.closableScope.launch(Dispatchers.Main) {

            Logging.log(TAG, "show() -> Adding tile to root view.")

            // Checking inside the coroutine means two queued show calls run one after another on
            // Main, and the second finds the tile already built instead of adding another view.
            if (tile == null) {
                Logging.log(TAG, "show() -> Initializing tile")

                tile = ImageView(activity)
                val params = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT
                )

                // Converts 10dp to pixels for the current density, for example 10 × 2.0 = 20px,
                // and toInt truncates any fraction.
                val outerMarginPx =
                    TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP,
                        10f,
                        activity.resources.displayMetrics
                    ).toInt()
                params.setMargins(
                    outerMarginPx,
                    outerMarginPx,
                    outerMarginPx,
                    outerMarginPx
                )

                val paddingPx = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    4f,
                    activity.resources.displayMetrics
                ).toInt()
                tile!!.setPadding(paddingPx, paddingPx, paddingPx, paddingPx)

                params.gravity = Gravity.TOP or Gravity.LEFT

                tile!!.layoutParams = params
                tile!!.scaleType = ImageView.ScaleType.CENTER
                tile!!.setBackgroundColor(Color.TRANSPARENT)
                // The Nextbook platform gets the forparents_jp image, and every other platform
                // gets forgrownups.
                tile!!.setImageResource(if (TocaConfiguration.Platform.Nextbook == TocaConfiguration.platform) R.drawable.forparents_jp else R.drawable.forgrownups)
                tile!!.setOnClickListener {
                    // Block repeated taps and remember when the tile was tapped
                    enabled = false
                    lastClick = System.currentTimeMillis()
                }

                activity.getRootContainer().addView(tile)
            }

            // On the first show the view has not been laid out yet, so both sizes usually read 0.
            Logging.log(
                TAG,
                "Calling parents tile animate(). Tiles current dimensions. h: " + tile!!.height + ", w: " + tile!!.width
            )

            tile!!.visibility = View.VISIBLE
        }
    }

    fun hide(activity: Activity) {
        Logging.log(TAG, "hide()")
        if (this.tileIsVisible(activity)) {
            this.closableScope.launch(Dispatchers.Main) {
                // GONE keeps the view attached but gives it no layout space, so a later show can
                // reuse it.
                tile!!.visibility = View.GONE
            }
        }
    }
}
