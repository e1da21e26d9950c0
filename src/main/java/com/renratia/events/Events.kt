/*
 * Declares value types that carry Activity callback data (results, permission grants, lifecycle
 * and configuration changes) and app-level signals; the empty classes carry no fields, so only
 * their type tells them apart.
 */
package com.renratia.events

import android.content.Intent
import android.content.res.Configuration

class Events {
    data class OnActivityResultEvent(val requestCode: Int, val resultCode: Int, val data: Intent?)

    /**
     * The array fields make the generated equals and hashCode compare these arrays by reference,
     * not by contents.
     */
    data class OnRequestPermissionsResultEvent(val requestCode: Int, val permissionNames: Array<String>, val grantResults: IntArray)

    enum class Lifecycle {
        RESUME, PAUSE, DESTROY
    }
    data class OnLifecycleEvent(val event: Lifecycle)

    data class OnConfigurationChangedEvent(val newConfig: Configuration)

    class OnUIChangedEvent {}

    class PauseUnityEvent {}

    class ResumeUnityEvent {}

    class RemoveOverlayEvent {}

    enum class CrossPromoAction { PROMO, GROWNUPS, SETTINGS, ENABLE }
    data class CrossPromoEvent(val actions: Map<CrossPromoAction, Boolean>, val url: String = "")
}
