package com.renratia.lifeshop.shop.dialogs

import android.annotation.SuppressLint
import android.app.Activity
import android.view.View
import android.widget.FrameLayout
import com.renratia.lifeshop.R

/**
 * Overlay telling that a pack needs a newer version of the game before it can be bought; its OK
 * button or a tap beside it closes it.
 */
class LifeUpdateWorldToPurchaseDialog(private val activity: Activity) {

    @SuppressLint("InflateParams")
    fun show() {
        val content = activity.findViewById<FrameLayout>(android.R.id.content)
        // Held only by the listener below; this dialog has no hide, so only its two taps remove
        // it.
        val root = activity.layoutInflater.inflate(R.layout.update_world_dialog, content, false)
        // One listener serves both the button and the overlay.
        val close = View.OnClickListener { content.removeView(root) }
        root.findViewById<View>(R.id.update_world_button).setOnClickListener(close)
        root.findViewById<View>(R.id.update_world_overlay).setOnClickListener(close)
        content.addView(root)
    }
}
