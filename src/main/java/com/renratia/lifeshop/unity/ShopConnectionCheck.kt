/*
 * True only when the network manager's connection check returns Success; any other result counts
 * as not connected.
 */
package com.renratia.lifeshop.unity

import android.app.Application
import com.renratia.lifeshop.network.ConnectionResult
import com.renratia.lifeshop.network.NetworkManager

internal fun isShopConnected(app: Application): Boolean =
    NetworkManager.getInstance().isConnected(app) == ConnectionResult.Success
