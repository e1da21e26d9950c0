/*
 * Requests a token for the current Unity activity's application and registers in the cloud only
 * when that token is non-empty; otherwise it logs a warning and returns Unit.
 */
package com.renratia.lifeshop.unity

import com.renratia.lifeshop.utils.logWarning
import com.unity3d.player.UnityPlayer

internal suspend fun registerWithToken(): Any {
    // Suspends, without blocking the calling thread, until the token request finishes.
    val token = requestToken(UnityPlayer.currentActivity.application)
    if (token.isEmpty()) {
        logWarning(
            TocaLifeShopNativeBridge.TAG,
            "register() -> Cannot register, failed to get valid token. Token was empty."
        )
        return Unit
    }

    return registerInCloud(UnityPlayer.currentActivity.application)
}
