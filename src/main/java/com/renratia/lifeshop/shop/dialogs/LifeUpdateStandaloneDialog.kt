package com.renratia.lifeshop.shop.dialogs

import android.annotation.SuppressLint
import android.app.Activity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.renratia.lifeshop.R
import com.renratia.lifeshop.model.UpdateStandaloneInfo
import com.renratia.lifeshop.shop.views.ParentalLockDialog
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Overlay asking to update a standalone app so its packs can be redeemed. Update asks the parental
 * lock, which opens the app's store page through AppstoreLaunchCallback; close removes the overlay.
 * The card fades in on its first draw.
 */
class LifeUpdateStandaloneDialog(private val activity: Activity, private val info: UpdateStandaloneInfo) {

    /**
     * Shared with AppstoreLaunchCallback. While it is false, close is ignored too, so the overlay
     * stays while the lock is up.
     */
    val canAcceptClicks = AtomicBoolean(true)
    /**
     * The card, set in show; animateFadeIn throws UninitializedPropertyAccessException if called
     * before show.
     */
    lateinit var dialog: View
    private var root: View? = null

    @SuppressLint("InflateParams")
    fun show() {
        val content = activity.findViewById<FrameLayout>(android.R.id.content)
        val view = activity.layoutInflater.inflate(R.layout.update_standalone_dialog, content, false)
        dialog = view.findViewById(R.id.update_standalone_card)
        view.findViewById<ImageView>(R.id.update_standalone_icon).setImageResource(info.updateAppIcon)
        view.findViewById<TextView>(R.id.update_standalone_message).text = activity.getString(R.string.update_standalone_message, info.appName)
        view.findViewById<View>(R.id.update_standalone_button).setOnClickListener {
            // Cleared until the parental lock answers; AppstoreLaunchCallback sets it again.
            if (canAcceptClicks.getAndSet(false)) {
                val lock = ParentalLockDialog(activity)
                lock.show(AppstoreLaunchCallback(lock, this, "market://details?id=${info.packageName}"))
            }
        }
        view.findViewById<View>(R.id.update_standalone_close).setOnClickListener {
            if (canAcceptClicks.get()) hide()
        }
        content.addView(view)
        root = view
        // The fade-in waits for the first pre-draw, once the card has been laid out.
        view.viewTreeObserver.addOnPreDrawListener(LifeUpdateStandaloneDialogPreDrawListener(view, view.viewTreeObserver, this))
    }

    fun animateFadeIn() {
        // Fades from whatever alpha the layout gives the card up to 1 over 300 ms.
        dialog.animate().alpha(1f).setDuration(300)
    }

    fun hide() {
        activity.findViewById<FrameLayout>(android.R.id.content)?.removeView(root)
        root = null
    }
}
