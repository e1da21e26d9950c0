/*
 * Reports whether the device has an active network by reading only the system connectivity state,
 * without contacting any server. A single shared instance is created lazily through getInstance,
 * and isConnected returns ConnectionResult.NoInternet or ConnectionResult.Success.
 */
package com.renratia.lifeshop.network

import android.content.Context
import android.net.ConnectivityManager
import com.renratia.lifeshop.utils.logDebug

class NetworkManager {

    companion object {
        @JvmStatic
        private val TAG = NetworkManager::class.java.simpleName

        @Volatile private var instance: NetworkManager? = null

        fun getInstance(): NetworkManager {
            // The volatile field is checked once without the lock and again inside it, so
            // concurrent first calls still create only one instance.
            return instance ?: synchronized(this) {
                instance ?: NetworkManager().also { instance = it }
            }
        }
    }

    fun isConnected(context: Context): ConnectionResult {
        logDebug(TAG, "isServerReachable()")

        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        // A network that is still connecting counts as connected, so Success does not guarantee
        // that traffic can flow yet.
        val net = connectivityManager.activeNetworkInfo

        // No active network, returning no internet
        if (net == null || !net.isConnectedOrConnecting) {
            logDebug(TAG, "isServerReachable() -> Not connected, returning no internet")
            return ConnectionResult.NoInternet
        }
        else return ConnectionResult.Success

    }

}
