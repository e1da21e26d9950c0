/*
 * Shows the shop's load screen and switches its progress indicator on and off from store bus
 * events, listening only while the fragment is resumed.
 */
package com.renratia.lifeshop.shop

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.renratia.lifeshop.R
import com.renratia.lifeshop.events.OnShopStartedEvent
import com.renratia.lifeshop.events.ToggleLoadDialogEvent
import com.renratia.lifeshop.events.storeBus
import org.greenrobot.eventbus.Subscribe

/**
 * The load screen ShopActivity shows while it checks the version; ShopFragment replaces it, and it
 * stays when the store is locked.
 */
class LoadFragment : BaseFragment() {

    companion object {
        private val TAG = LoadFragment::class.java.simpleName

        fun newInstance() = LoadFragment()
    }

    override fun logtag() = TAG

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.shop_load_fragment, container, false)

    override fun onResume() {
        super.onResume()
        // The guard matters because EventBus throws when the same subscriber registers twice.
        if (!storeBus.isRegistered(this)) {
            storeBus.register(this)
        }
    }

    override fun onPause() {
        super.onPause()
        // Events posted while the fragment is paused are not received.
        storeBus.unregister(this)
    }

    @Subscribe
    fun onToggle(event: ToggleLoadDialogEvent) {
        // view is null before onCreateView and after the view is destroyed, and then the call does
        // nothing.
        view?.findViewById<View>(R.id.load_progress)?.visibility = if (event.visible) View.VISIBLE else View.GONE
    }

    @Subscribe
    fun onShopStartedEvent(event: OnShopStartedEvent) {
        // Inverts the outcome: a successful start hides the progress indicator, and a failed one
        // shows it again.
        onToggle(ToggleLoadDialogEvent(!event.success))
    }
}
