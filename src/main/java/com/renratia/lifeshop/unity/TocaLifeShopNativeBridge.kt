/*
 * The object is a coroutine scope on the main dispatcher with a SupervisorJob, so a failure in one
 * launched task does not cancel the others. It registers on storeBus the first time it is
 * accessed. EventBus then delivers any sticky shop events already posted, and each handler removes
 * its event before passing it to Unity as a string. app, shopManager and localDataManager are read
 * again on every access through UnityPlayer.currentActivity, so each call needs a current Unity
 * activity.
 */
package com.renratia.lifeshop.unity

import android.app.Application
import android.content.Intent
import com.renratia.events.Events
import com.renratia.lifeshop.ShopActivity
import com.renratia.lifeshop.events.OnContentHasBeenUnlocked
import com.renratia.lifeshop.events.OnShopClosedEvent
import com.renratia.lifeshop.events.OnShopDidLoadEvent
import com.renratia.lifeshop.events.storeBus
import com.renratia.lifeshop.iap.getIAPManager
import com.renratia.lifeshop.model.LifeShopServerContent
import com.renratia.lifeshop.model.LocalDataManager
import com.renratia.lifeshop.network.ConnectionResult
import com.renratia.lifeshop.network.NetworkManager
import com.renratia.lifeshop.shop.ShopManager
import com.renratia.lifeshop.utils.jsonparser
import com.renratia.lifeshop.utils.logDebug
import com.unity3d.player.UnityPlayer
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.Subscribe

/**
 * Bridge between Unity and the in-game shop (Unity calls it on INSTANCE, like com.renratia.NativeBridge).
 * It hears the shop's events on storeBus and passes them on to Unity's "TocaLifeShop" object.
 */
object TocaLifeShopNativeBridge : CoroutineScope by CoroutineScope(SupervisorJob() + Dispatchers.Main) {
    const val TAG = "TocaLifeShopNativeBridge"
    private const val UNITY_OBJECT = "TocaLifeShop"

    /**
     * A getter, not a stored value: it follows whichever activity Unity has at the moment.
     */
    val app: Application get() = UnityPlayer.currentActivity.application
    val shopManager: ShopManager get() = ShopManager.getInstance(app)
    val localDataManager: LocalDataManager get() = LocalDataManager.getInstance(app)

    init {
        // Runs once, on the object's first access. Sticky events posted earlier reach the handlers
        // below at this point.
        storeBus.register(this)
    }

    /** Loads the shop in the background; Unity hears LifeShopMessageShopDidLoad when done. */
    @Suppress("unused")
    fun initializeShop() {
        // Runs on the main dispatcher. The caller returns at once, and the outcome reaches Unity
        // through onShopDidLoadEvent.
        launch {
            initializeShopContent(Ref.BooleanRef().apply { element = true }, getIAPManager(app))
        }
    }

    @Suppress("unused")
    fun register() {
        launch { registerWithToken() }
    }

    @Suppress("unused")
    fun isShopConnected(): Boolean = isShopConnected(app)

    fun hasUnseenContent(): Boolean = localDataManager.hasUnseenContent()

    /**
     * Opens the shop over the game. mode is a ShopMode name (MOCK, DEVELOP, STAGE, PRODUCTION),
     * mapId the map to start on.
     */
    @Suppress("unused")
    fun openShop(mode: String, mapId: String, analyticsContext: String) {
        // The current Unity activity starts the shop, so the result is delivered back to it.
        val activity = UnityPlayer.currentActivity
        val intent = Intent(activity, ShopActivity::class.java)
            .putExtra(ShopActivity.ARG_ENVIRONMENT, mode)
            .putExtra(ShopActivity.ARG_MAPID, mapId)
            .putExtra(ShopActivity.ARG_ANALYTICS_CONTEXT, analyticsContext)
        // The result comes back as an Events.OnActivityResultEvent, which onActivityResult matches
        // by REQUEST_CODE.
        activity.startActivityForResult(intent, ShopActivity.REQUEST_CODE)
    }

    fun checkConnectionResult(): ConnectionResult = NetworkManager.getInstance().isConnected(app)

    suspend fun loadStoreContent(fromServer: Boolean, useCachedIap: Boolean) {
        shopManager.getShopContent(fromServer, useCachedIap, null)
    }

    fun preloadLocationImages(scope: CoroutineScope, shopContent: LifeShopServerContent) = buildShopImageTasks(scope, app, shopContent)

    @Subscribe
    fun onActivityResult(event: Events.OnActivityResultEvent) {
        // Other request codes are ignored, and a shop result is only logged.
        if (event.requestCode == ShopActivity.REQUEST_CODE) {
            logDebug(TAG, "onActivityResult() -> shop returned ${event.resultCode}")
        }
    }

    @Subscribe(sticky = true)
    fun onShopClosedEvent(event: OnShopClosedEvent) {
        // The sticky event is removed first, so a later registration on storeBus does not deliver
        // the same close again.
        storeBus.removeStickyEvent(event)
        // Unity receives hasUpdates as the text "true" or "false".
        UnityPlayer.UnitySendMessage(UNITY_OBJECT, "LifeShopMessageShopClosed", event.hasUpdates.toString())
    }

    @Subscribe(sticky = true)
    fun onScenesUpdated(event: OnContentHasBeenUnlocked) {
        storeBus.removeStickyEvent(event)
        // The event is sent as a JSON string, built with jsonparser's adapter for
        // OnContentHasBeenUnlocked.
        UnityPlayer.UnitySendMessage(UNITY_OBJECT, "LifeShopMessageContentUnlocked", jsonparser.adapter(OnContentHasBeenUnlocked::class.java).toJson(event))
    }

    @Subscribe(sticky = true)
    fun onShopDidLoadEvent(event: OnShopDidLoadEvent) {
        storeBus.removeStickyEvent(event)
        // Unity receives success as "true" or "false".
        UnityPlayer.UnitySendMessage(UNITY_OBJECT, "LifeShopMessageShopDidLoad", event.success.toString())
    }
}
