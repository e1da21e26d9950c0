package com.renratia.lifeshop.network

/** Outcome of a connection check (NetworkManager.isConnected). */
enum class ConnectionResult {
    /**
     * BaseFragment treats both NoInternet and ServerDown as having no connection.
     */
    NoInternet, ServerDown, Success
}
