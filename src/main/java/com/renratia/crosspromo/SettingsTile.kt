/*
 * Places a settings image button in the top-right corner of an activity's root container and
 * switches it between visible and gone. On its first call, show() builds the ImageView, keeps it
 * in the inherited tile field, binds a click listener to this tile and adds the view to the root
 * container. Later calls only make that view visible again. Both show() and hide() change the view
 * inside a coroutine on the main dispatcher, so the view work runs on the UI thread whichever
 * thread calls them.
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
import com.renratia.extensions.getRootContainer
import com.renratia.view.Tile

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * A tile showing a settings button in the top right corner of the root view.
 */

class SettingsTile : Tile() {

    fun show(activity: Activity) {

        Logging.log(TAG, "show()")
        // The body runs as a launched coroutine, so show() returns before the tile exists or is
        // visible.
        closableScope.launch(Dispatchers.Main) {

            Logging.log(TAG, "show() -> Adding tile to root view.")

            // The view is created only once per instance, so later calls reuse it and never add it
            // to the container a second time.
            if (tile == null) {
                // Create the actual image view with the appropriate image.
                Logging.log(TAG, "show() -> Initializing tile")
                val iv = ImageView(activity)

                // Keep the instance variable of the tile.
                tile = iv

                // Set the inset
                val relLayoutParams = FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT
                )
                // This converts 10 dp to pixels for the screen density and truncates with toInt().
                // For example, a density of 2.0 gives a 20 px margin on each side.
                val margin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        10f,
                        activity.resources.displayMetrics
                ).toInt()

                relLayoutParams.setMargins(margin, margin, margin, margin)
                relLayoutParams.gravity = Gravity.TOP or Gravity.RIGHT
                iv.layoutParams = relLayoutParams

                // Add a bit of padding around the image
                val paddingPixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        4f,
                        activity.resources.displayMetrics
                ).toInt()
                iv.setPadding(paddingPixels, paddingPixels, paddingPixels, paddingPixels)

                iv.scaleType = ImageView.ScaleType.CENTER
                iv.setBackgroundColor(Color.TRANSPARENT)
                iv.setImageResource(R.drawable.settings)

                iv.setOnClickListener(SettingsTileClickListener(this@SettingsTile))

                // Add the image view for the tile in the tile container instance
                val tileContainer = activity.getRootContainer()
                tileContainer.addView(iv)
                Logging.log(TAG, "Tile added to tileContainer.")
            }

            // This runs on every call, including the first, so a tile earlier hidden with GONE
            // comes back.
            tile!!.visibility = View.VISIBLE

            Logging.log(TAG, "show() -> Calling animate. " +
                    "Current dimensions h: ${tile!!.height}, w: ${tile!!.width}")


        }
    }

    fun hide(activity: Activity) {
        Logging.log(TAG, "hide()")
        // The visibility check runs on the caller's thread before the launch, and only the
        // visibility change itself runs on the main dispatcher.
        if (tileIsVisible(activity)) {
            closableScope.launch(Dispatchers.Main) {
                // GONE, unlike INVISIBLE, means the hidden tile takes no layout space.
                tile?.visibility = View.GONE
            }
        }
    }

    private val TAG = SettingsTile::class.java.simpleName
}
