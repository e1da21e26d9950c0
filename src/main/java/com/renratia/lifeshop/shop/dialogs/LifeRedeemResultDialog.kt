package com.renratia.lifeshop.shop.dialogs

import android.annotation.SuppressLint
import android.app.Activity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.renratia.lifeshop.R
import com.renratia.lifeshop.model.UpdateStandaloneInfo

/**
 * Overlay telling that the packs owned through a standalone app are unlocked, and whether other
 * installed apps still have packs to redeem. OK tells the listener; a tap beside the card closes it.
 */
class LifeRedeemResultDialog(private val activity: Activity, private val info: UpdateStandaloneInfo, private val hasMore: Boolean) {

    /**
     * Set by show and cleared by hide.
     */
    private var root: View? = null
    private var listener: OnLifeRedeemDialogListener? = null

    fun setListener(listener: OnLifeRedeemDialogListener) {
        this.listener = listener
    }

    @SuppressLint("InflateParams")
    fun show() {
        val content = activity.findViewById<FrameLayout>(android.R.id.content)
        val view = activity.layoutInflater.inflate(R.layout.redeem_result_dialog, content, false)
        view.findViewById<ImageView>(R.id.redeem_result_icon).setImageResource(info.appIcon)
        view.findViewById<TextView>(R.id.redeem_result_message).text = activity.getString(R.string.redeem_result_message, info.appName)
        // GONE rather than INVISIBLE, so the line takes no space when no other app has packs left.
        view.findViewById<View>(R.id.redeem_result_more).visibility = if (hasMore) View.VISIBLE else View.GONE
        // OK does not remove the overlay itself; the listener must call hide if the overlay should
        // go.
        view.findViewById<View>(R.id.redeem_result_button).setOnClickListener { listener?.onHideDialog() }
        // A tap beside the card removes the overlay without telling the listener.
        view.findViewById<View>(R.id.redeem_result_overlay).setOnClickListener { hide() }
        content.addView(view)
        root = view
    }

    fun hide() {
        activity.findViewById<FrameLayout>(android.R.id.content)?.removeView(root)
        root = null
    }
}
