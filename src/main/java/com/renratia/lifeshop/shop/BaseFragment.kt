package com.renratia.lifeshop.shop

import androidx.fragment.app.Fragment
import com.renratia.lifeshop.events.NetworkState
import com.renratia.lifeshop.events.OnConnectionDidChangeEvent
import com.renratia.lifeshop.events.storeBus
import com.renratia.lifeshop.network.ConnectionResult
import com.renratia.lifeshop.network.NetworkManager
import com.renratia.lifeshop.utils.logDebug

/**
 * Base of the shop's screens: each names its log tag, and each tells ShopActivity (which shows the
 * offline dialog) when it comes up without a connection.
 */
abstract class BaseFragment : Fragment() {

    abstract fun logtag(): String

    override fun onResume() {
        super.onResume()
        // Any result other than Success, ServerDown included, posts NETWORK_GONE. The check runs
        // on every resume, so coming back to a screen while offline posts it again.
        if (NetworkManager.getInstance().isConnected(requireContext()) != ConnectionResult.Success) {
            logDebug(logtag(), "onResume() -> no connection")
            storeBus.post(OnConnectionDidChangeEvent(NetworkState.NETWORK_GONE))
        }
    }
}
