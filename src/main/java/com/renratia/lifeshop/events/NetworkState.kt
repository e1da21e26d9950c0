package com.renratia.lifeshop.events

/** Connection state carried by OnConnectionDidChangeEvent. */
enum class NetworkState {
    /**
     * BaseFragment posts NETWORK_GONE when a screen resumes without a connection.
     */
    NETWORK_OK, NETWORK_GONE
}
