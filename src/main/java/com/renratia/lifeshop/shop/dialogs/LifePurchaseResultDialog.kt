/*
 * Shows a full-screen purchase result overlay over the activity's content view that switches
 * between loading, success and error panels. The first call to any present method inflates and
 * attaches the layout, and later calls only toggle which panel is visible. Overlay taps and the
 * back key are routed by the current state: an error dismisses the overlay, a success posts a
 * shop-close event and dismisses it, and loading ignores them. hide and closeShop both end in
 * destroy, which detaches the listeners and the view.
 */
package com.renratia.lifeshop.shop.dialogs

import android.annotation.SuppressLint
import android.app.Activity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.renratia.lifeshop.R
import com.renratia.lifeshop.events.ShopShouldCloseEvent
import com.renratia.lifeshop.events.storeBus
import com.renratia.lifeshop.shop.views.ScaleableButton
import com.renratia.lifeshop.utils.logDebug
import java.util.concurrent.atomic.AtomicBoolean

class LifePurchaseResultDialog (val activity: Activity?) {

    private lateinit var root: FrameLayout
    private lateinit var loadContainer: ViewGroup
    private lateinit var successContainer: ViewGroup
    private lateinit var errorContainer: ViewGroup

    /**
     * Gate for overlay taps and back presses so that only one of them acts; it is set back to true
     * only in the loading state.
     */
    private val canAcceptClicks = AtomicBoolean(true)
    /**
     * getAndSet in each present method makes createView run only on the first call.
     */
    private val isInitiated = AtomicBoolean(false)

    /**
     * Starts as LOADING to match the panel createView shows, so a first presentLoadMessage returns
     * early yet still displays the loading panel.
     */
    private var currentState = PurchaseState.LOADING

    fun presentLoadMessage() {
        if (!isInitiated.getAndSet(true)) {
            createView()
        }
        // Repeated calls for the same state skip the visibility changes and relayout.
        if (currentState == PurchaseState.LOADING) return
        currentState = PurchaseState.LOADING
        loadContainer.visibility = View.VISIBLE
        successContainer.visibility = View.GONE
        errorContainer.visibility = View.GONE
        invalidateContainers()
    }

    fun presentSuccessMessage() {
        if (!isInitiated.getAndSet(true)) {
            createView()
        }
        if (currentState == PurchaseState.SUCCESS) return
        currentState = PurchaseState.SUCCESS
        loadContainer.visibility = View.GONE
        successContainer.visibility = View.VISIBLE
        errorContainer.visibility = View.GONE
        invalidateContainers()
    }

    fun presentErrorMessage() {
        if (!isInitiated.getAndSet(true)) {
            createView()
        }
        if (currentState == PurchaseState.FAILED) return
        currentState = PurchaseState.FAILED
        loadContainer.visibility = View.GONE
        successContainer.visibility = View.GONE
        errorContainer.visibility = View.VISIBLE
        invalidateContainers()
    }

    /**
     * Each container is redrawn and re-measured after its visibility changes.
     */
    private fun invalidateContainers() {
        loadContainer.invalidate()
        loadContainer.requestLayout()
        successContainer.invalidate()
        successContainer.requestLayout()
        errorContainer.invalidate()
        errorContainer.requestLayout()
    }

    @SuppressLint("InflateParams", "ClickableViewAccessibility")
    private fun createView() {
        val root = activity?.findViewById<FrameLayout>(android.R.id.content)
        // Inflating against the content frame with attachToRoot false gives the layout its
        // parent's layout params; the view is attached only at the end of createView.
        this.root = activity?.layoutInflater?.inflate(R.layout.purchase_success_dialog, root, false) as FrameLayout
        this.loadContainer = this.root.findViewById(R.id.dialog_purchase_loading_container)
        this.successContainer = this.root.findViewById(R.id.dialog_purchase_success_container)
        this.errorContainer = this.root.findViewById(R.id.dialog_purchase_error_container)
        this.loadContainer.visibility = View.VISIBLE
        this.successContainer.visibility = View.GONE
        this.errorContainer.visibility = View.GONE

        // Overlay taps and the back button act on the current purchase state
        val overlay = this.root.findViewById<View>(R.id.dialog_overlay)
        overlay.setOnClickListener {
            // The first tap flips the gate to false. FAILED and SUCCESS leave it false because the
            // overlay is being removed, while LOADING reopens it.
            if (canAcceptClicks.getAndSet(false)) {
                when (currentState) {
                    PurchaseState.FAILED -> this.destroy()
                    PurchaseState.SUCCESS -> this.closeShop()
                    PurchaseState.LOADING -> {
                        logDebug(TAG, "overlay clicked")
                        canAcceptClicks.set(true)
                    }
                }
            }
        }
        // The overlay must hold focus to receive key events, so the back key reaches the listener
        // below.
        overlay.isFocusableInTouchMode = true
        overlay.requestFocus()
        overlay.setOnKeyListener { _, code, keyEvent ->
            if (code == KeyEvent.KEYCODE_BACK) {
                // Only the key-up half of a back press acts, so one press triggers a single
                // action.
                if (keyEvent.action == KeyEvent.ACTION_UP) {
                    if (canAcceptClicks.getAndSet(false)) {
                        when (currentState) {
                            PurchaseState.FAILED -> this.destroy()
                            PurchaseState.SUCCESS -> this.closeShop()
                            PurchaseState.LOADING -> {
                                logDebug(TAG, "ignoring back button")
                                canAcceptClicks.set(true)
                            }
                        }
                    }
                }
                // The back key is consumed in every state, so the activity never handles it while
                // the overlay has focus. Other keys pass through.
                return@setOnKeyListener true
            } else {
                return@setOnKeyListener false
            }
        }

        val okButton = this.root.findViewById<ScaleableButton>(R.id.dialog_purchase_success_button)
        // The OK button does not check canAcceptClicks and always closes the shop.
        okButton.setOnClickListener {
            this.closeShop()
        }

        this.isInitiated.set(true)
        root?.addView(this.root)
    }

    fun hide() {
        this.destroy()
    }

    private fun closeShop() {
        logDebug(TAG, "closeShop()")
        // The close event is posted before the overlay is removed from the content frame.
        storeBus.post(ShopShouldCloseEvent(true))
        this.destroy()
    }

    private fun destroy() {
        // Clearing both listeners stops late taps or key events from calling destroy or closeShop
        // again.
        val overlay: View? = this.root.findViewById(R.id.dialog_overlay)
        overlay?.setOnClickListener(null)
        overlay?.setOnKeyListener(null)
        val root = activity?.findViewById<FrameLayout>(android.R.id.content)
        root?.removeView(this.root)
    }

    companion object {
        val TAG = LifeUpdateStandaloneDialog::class.java.simpleName
    }
}
