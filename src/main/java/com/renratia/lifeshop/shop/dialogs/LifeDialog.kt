/*
 * Shows one message overlay at a time per instance and keeps it in root until it is removed. show
 * inflates the layout into the activity's content frame, fills the texts by type and wires both
 * close targets. close hides the overlay with the constructor's animation, then calls the closed
 * listener, which is read at that moment, so it can be set any time before a tap. hide works only
 * while root is set, so calling it before show, or a second time, does nothing.
 */
package com.renratia.lifeshop.shop.dialogs

import android.annotation.SuppressLint
import android.app.Activity
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.renratia.lifeshop.R

/**
 * Message overlay over the activity's content frame for the offline and purchase-error messages.
 * Its OK button or a tap beside it closes it and tells the closed listener.
 */
class LifeDialog(private val activity: Activity, private val type: DialogType, private val animationType: AnimationType) {

    private var root: View? = null
    private var closedListener: LifeDialogClosedListener? = null

    fun setLifeDialogClosedListener(listener: LifeDialogClosedListener) {
        closedListener = listener
    }

    @SuppressLint("InflateParams")
    fun show() {
        val content = activity.findViewById<FrameLayout>(android.R.id.content)
        val view = activity.layoutInflater.inflate(R.layout.life_dialog, content, false)
        // Every type other than OFFLINE, NONE included, gets the purchase-error title and message.
        view.findViewById<TextView>(R.id.life_dialog_title).setText(
            if (type == DialogType.OFFLINE) R.string.life_dialog_offline_title else R.string.life_dialog_purchase_error_title)
        view.findViewById<TextView>(R.id.life_dialog_message).setText(
            if (type == DialogType.OFFLINE) R.string.life_dialog_offline_message else R.string.life_dialog_purchase_error_message)
        view.findViewById<View>(R.id.life_dialog_button).setOnClickListener { close() }
        view.findViewById<View>(R.id.life_dialog_overlay).setOnClickListener { close() }
        content.addView(view)
        root = view
        if (animationType == AnimationType.SLIDE_UP) {
            val card = view.findViewById<View>(R.id.life_dialog_card)
            // The card starts one screen height below its place and slides up. On a
            // 1920-pixel-tall screen it goes from translationY 1920 to 0 over 250 ms.
            card.translationY = activity.resources.displayMetrics.heightPixels.toFloat()
            card.animate().translationY(0f).setDuration(ANIMATION_DURATION)
        }
    }

    private fun close() {
        // A tap uses the animation given at construction. A direct hide() call defaults to no
        // animation.
        hide(animationType)
        closedListener?.onLifeDialogClosed()
    }

    /**
     * Removes the overlay, sliding it out first for SLIDE_UP; without a type it goes at once.
     */
    fun hide(animationType: AnimationType? = null) {
        val view = root ?: return
        // root is cleared before the slide-out ends, so a second hide during the animation returns
        // at once and does not start another.
        root = null
        val content = activity.findViewById<FrameLayout>(android.R.id.content)
        if (animationType == AnimationType.SLIDE_UP) {
            view.findViewById<View>(R.id.life_dialog_card).animate()
                .translationY(activity.resources.displayMetrics.heightPixels.toFloat())
                .setDuration(ANIMATION_DURATION)
                .withEndAction { content?.removeView(view) }
        } else {
            content?.removeView(view)
        }
    }

    companion object {
        /**
         * In milliseconds. Used for both the slide-in and the slide-out.
         */
        private const val ANIMATION_DURATION = 250L
    }
}
