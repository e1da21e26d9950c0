/*
 * Runs the full-screen shop screen. On a fresh start it reads the mode, product id and analytics
 * context from the intent extras, shows a loading fragment behind a curtain that fades away, and
 * starts looped background music. It then checks the app version in a coroutine and swaps in the
 * shop fragment when the store is not locked. While resumed it is registered on storeBus, where it
 * handles close requests, purchase-flow starts, data updates, button sounds, connection loss and
 * analytics. Lifecycle changes are echoed onto the bus, and an atomic flag ensures the close
 * notification goes out once.
 */
package com.renratia.lifeshop

import android.content.Intent
import android.media.MediaPlayer
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProviders
import com.bumptech.glide.Glide
import com.renratia.concurrency.LifecycleScope
import com.renratia.lifeshop.events.AnalyticsEvent
import com.renratia.lifeshop.events.LifeCycleEvent
import com.renratia.lifeshop.events.LifeCycleState
import com.renratia.lifeshop.events.NetworkState
import com.renratia.lifeshop.events.OnConnectionDidChangeEvent
import com.renratia.lifeshop.events.OnRedeemResult
import com.renratia.lifeshop.events.OnShopClosedEvent
import com.renratia.lifeshop.events.ShopDataHasUpdatedEvent
import com.renratia.lifeshop.events.ShopShouldCloseEvent
import com.renratia.lifeshop.events.ShouldPlayButtonSoundEvent
import com.renratia.lifeshop.events.WillLaunchPurchaseFlowEvent
import com.renratia.lifeshop.events.storeBus
import com.renratia.extensions.toast
import com.renratia.lifeshop.model.IAPState
import com.renratia.lifeshop.model.LifeServiceFactory
import com.renratia.lifeshop.model.LifeShopServerItem
import com.renratia.lifeshop.model.LocalDataManager
import com.renratia.lifeshop.model.MapItemModel
import com.renratia.lifeshop.model.Success
import com.renratia.lifeshop.network.ConnectionResult
import com.renratia.lifeshop.network.NetworkManager
import com.renratia.lifeshop.shop.LifeDialogListener
import com.renratia.lifeshop.shop.LifeDialogManager
import com.renratia.lifeshop.shop.LoadFragment
import com.renratia.lifeshop.shop.ShopFragment
import com.renratia.lifeshop.shop.ShopManager
import com.renratia.lifeshop.shop.ShopViewModel
import com.renratia.lifeshop.shop.dialogs.AnimationType
import com.renratia.lifeshop.shop.dialogs.DialogType
import com.renratia.lifeshop.utils.jsonparser
import com.renratia.lifeshop.utils.logDebug
import com.renratia.plugin.Mixpanel
import com.renratia.tracking.SessionTrackedActivity
import com.renratia.utils.ResourceUtil
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.min
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.Subscribe

class ShopActivity : AppCompatActivity(), SessionTrackedActivity {


    companion object {
        /**
         * Extra holding a ShopMode constant name; a missing key falls back to "STAGE", and a name
         * that matches no constant makes valueOf throw in onCreate.
         */
        const val ARG_ENVIRONMENT: String = "shopmode"
        const val ARG_MAPID: String = "shop_map_id"
        /**
         * Request code checked in onActivityResult; only results carrying it are forwarded as
         * OnRedeemResult.
         */
        const val REDEEM_RESULT_CODE: Int = 100
        const val ARG_ANALYTICS_CONTEXT: String = "analytics_context"
        const val REQUEST_CODE: Int = 755

        internal val TAG = ShopActivity::class.java.simpleName
    }

    /**
     * Set by ShopDataHasUpdatedEvent and ORed into the close event's hasUpdates flag, so listeners
     * learn of unlocks even when the closing event reports none.
     */
    private var shopHasUnlockedSomething: Boolean = false
    /**
     * Set in every onPause and cleared in every onResume; only a resume with this still true can
     * trigger a shop update check.
     */
    private var fromBackground: Boolean = false
    private lateinit var viewModel: ShopViewModel
    private val localDataManager: LocalDataManager by lazy { LocalDataManager.getInstance(application) }
    /**
     * Added as a lifecycle observer in onCreate; the version check, the update check and the image
     * preloads all run in it.
     */
    private val scope: LifecycleScope = LifecycleScope()
    /**
     * Lazy, so the player is created on first use; for the music that is initMusic in onCreate,
     * for the button sound the first sound event or onDestroy.
     */
    private val musicPlayer: MediaPlayer by lazy { MediaPlayer.create(this, R.raw.backgroundmusic) }
    private val buttonSoundPlayer: MediaPlayer by lazy { MediaPlayer.create(this, R.raw.buttonsound) }

    private lateinit var mode: ShopMode

    private var backButtonListener: BackButtonListener? = null
    private lateinit var analyticsContext : String
    private var productId : String? = null
    /**
     * Set when the purchase flow launches, so returning from the purchase screen does not start a
     * shop update check; reset on every resume.
     */
    private var isPurchasing : Boolean = false
    private var onSaveInstanceStatePerformed: Boolean = false
    /**
     * getAndSet makes the close sequence run once, although it can be reached from the bus, the
     * offline dialog and onDestroy.
     */
    private val hasNotifiedUnityOfShopClose = AtomicBoolean(false)
    /**
     * Creation time in milliseconds, used for the close event's duration in whole seconds.
     */
    private val started: Long = System.currentTimeMillis()

    override fun onCreate(savedInstanceState: Bundle?) {
        goImmersive()
        actionBar?.hide()

        // Added before super.onCreate, so the scope observes the lifecycle from the create event
        // onward.
        lifecycle.addObserver(scope)

        super.onCreate(savedInstanceState)

        setContentView(R.layout.shop_activity)

        viewModel = ViewModelProviders.of(this).get(ShopViewModel::class.java)

        //Remove any seenContent
        localDataManager.resetUnseenShopContent()

        if (intent?.extras != null) {
            // Example: extras with "shopmode"="MOCK" give ShopMode.MOCK; extras without that key
            // give STAGE; no extras at all fall to the else branch.
            mode = ShopMode.valueOf(intent?.extras?.getString(ARG_ENVIRONMENT, "STAGE") ?: "STAGE")
            productId = intent?.extras?.getString(ARG_MAPID)
            analyticsContext = intent?.extras?.getString(ARG_ANALYTICS_CONTEXT) ?: ""
        } else {
            mode = ShopMode.MOCK
            analyticsContext = ""
        }
        // Stored before any loading starts, because checkVersion reads currentShopEnv to choose
        // the service.
        localDataManager.updateShopEnv(mode)




        // LoadFragment only on a fresh start: after recreation the fragment manager restores the
        // existing fragments, and re-adding it would duplicate it. A version check still pending was
        // cancelled with the old activity, so it starts again while no shop fragment was restored;
        // the new music player and curtain are set up as on a fresh start.
        if (savedInstanceState == null) {
            storeBus.post(LifeCycleEvent(LifeCycleState.ON_CREATE))
            // commitNow makes the loader present synchronously, so it is in the container before
            // startShop later replaces it.
            supportFragmentManager.beginTransaction().add(R.id.container, LoadFragment.newInstance(), "LoadFragmentTag").commitNow()
            initMusic()

            fadeInShop()


            startLoading()
        } else {
            initMusic()
            fadeInShop()
            if (supportFragmentManager.findFragmentByTag(ShopFragment.FRAGMENT_TAG) == null) startLoading()
        }
    }

    override fun onResume() {
        super.onResume()
        if (!musicPlayer.isPlaying) {
            musicPlayer.start()
        }


        if (!storeBus.isRegistered(this)) {
            storeBus.register(this)
        }

        storeBus.post(LifeCycleEvent(LifeCycleState.ON_RESUME))
        // Example: the user leaves the app and returns, so shouldShopUpdate runs; the user returns
        // from the purchase flow, where isPurchasing is true, so no check runs.
        if (!isPurchasing && fromBackground) {
            fromBackground = false
            scope.async {
                ShopManager.getInstance(application).shouldShopUpdate()
            }
        }



        // Both flags are cleared unconditionally, so a purchase suppresses only the single resume
        // that follows it.
        fromBackground = false
        isPurchasing = false

        goImmersive()
    }

    override fun onDestroy() {
        // Guarantees listeners hear about the close even when the activity is destroyed without an
        // explicit close event; the atomic flag stops a second notification if one was already
        // sent. A rotation's recreated shop stays open, so it sends none.
        if (!hasNotifiedUnityOfShopClose.get() && !isChangingConfigurations) {
            onShopShouldClose(ShopShouldCloseEvent(false)) // Fail safety in case we forget to call onShopShouldClose somewhere
        }

        // Dismisses any dialog still up, such as the offline dialog, whose listener refers to this
        // activity.
        LifeDialogManager.getInstance().clearDialog()



        // Both lazy players are released here; a button player never used until now is created
        // just to be released.
        musicPlayer.release()
        buttonSoundPlayer.release()


        storeBus.post(LifeCycleEvent(LifeCycleState.ON_DESTROY))


        super.onDestroy()
    }

    /**
     * Marks the next resume as a return from the background.
     */
    override fun onPause() {

        storeBus.post(LifeCycleEvent(LifeCycleState.ON_PAUSE))

        fromBackground = true

        if (musicPlayer.isPlaying) {
            musicPlayer.pause()
        }

        super.onPause()
        // Unregistering after super.onPause means bus events are handled only between onResume and
        // onPause.
        if (storeBus.isRegistered(this)) {
            storeBus.unregister(this)
        }
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle?) {
        super.onRestoreInstanceState(savedInstanceState)

        onSaveInstanceStatePerformed = false

    }

    /**
     * The listener is asked first on every back key-up; passing null restores default back
     * handling.
     */
    fun setBackButtonListener(listener: BackButtonListener?) {
        backButtonListener = listener
    }


    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        goImmersive()
    }

    /*
     * Private helper methods start here
     */

    private fun goImmersive() {
        // Hides the status and navigation bars in sticky immersive mode; the flags are applied
        // again in onResume and on every focus change, for example when a dialog closes.
        val systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                or View.SYSTEM_UI_FLAG_FULLSCREEN)

        window.decorView.systemUiVisibility = systemUiVisibility


    }


    private fun initMusic() {
        musicPlayer.setOnPreparedListener {
            musicPlayer.start()
        }
        // Looping keeps the music playing for the whole visit; onPause pauses it and onResume
        // starts it again.
        musicPlayer.isLooping = true
    }



    /**
     * When checkVersion returns false, the loader stays on screen and no shop fragment is added.
     */
    private fun startLoading() {
        logDebug(TAG, "startLoading() -> Will add loadfragment")
        scope.launch {
            if (checkVersion()) {
                startShop()
            }
        }
    }


    /**
     * A pack counts when it has a non-blank price or is in state needsupdate, unlocked or
     * redeemable. Example: a blank price with state unlocked counts, but a blank price with any
     * other state does not. An empty list gives false.
     */
    internal fun hasItemsToDisplay(packs: List<LifeShopServerItem>) =
            packs.any {
                !(it.formattedPrice.isBlank() &&
                        (it.state != IAPState.needsupdate
                                && it.state != IAPState.unlocked
                                && it.state != IAPState.redeemable))
            }

    // Returns false if the store is locked for this app version or the check fails
    internal suspend fun checkVersion(): Boolean {
        return try {
            val fullVersionName = packageManager.getPackageInfo(packageName, 0).versionName
            // Example: "2.3.1-beta" becomes "2.3.1", and "2.3-a-b" becomes "2.3-a" because the cut
            // is at the last dash. A name starting with "-" is kept whole, since that dash is at
            // index 0.
            val versionName = if (fullVersionName.indexOf("-") > 0) fullVersionName.substringBeforeLast("-") else fullVersionName
            val lifeService = LifeServiceFactory.getLifeService(application, localDataManager.currentShopEnv())

            val result = lifeService.versionCheck(versionName)

            // Only a Success whose lockStore is false opens the shop; any other result, or any
            // exception including a null version name, counts as locked.
            if (result is Success) {
                !result.data.lockStore
            } else {
                false
            }
        } catch (e: Exception) {
            false
        }
    }

    /**
     * The curtain starts opaque and fades from alpha 1 to 0 over 700 ms after a 300 ms delay.
     * fillAfter holds it transparent, and when the animation ends the curtain becomes GONE so it
     * no longer covers the shop.
     */
    private fun fadeInShop() {
        val fadeOut = AlphaAnimation(1f, 0f)
        fadeOut.duration = 700

        fadeOut.fillAfter = true
        fadeOut.startOffset = 300

        fadeOut.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {}
            override fun onAnimationRepeat(animation: Animation) {}
            override fun onAnimationEnd(animation: Animation) {
                findViewById<View>(R.id.shop_curtain).visibility = View.GONE
                findViewById<View>(R.id.shop_curtain).invalidate()
            }
        })

        findViewById<View>(R.id.shop_curtain).startAnimation(fadeOut)
    }

    /**
     * Reverses the fade-in with no delay; the curtain is made visible first so the animation can
     * render, and onComplete runs after the 700 ms fade.
     */
    private fun fadeOutShop(onComplete: () -> Unit) {
        val fadeOut = AlphaAnimation(0f, 1f)
        fadeOut.duration = 700
        fadeOut.fillAfter = true

        // make sure our view is visible and the animation
        // can actually by rendered
        findViewById<View>(R.id.shop_curtain).visibility = View.VISIBLE
        findViewById<View>(R.id.shop_curtain).invalidate()
        findViewById<View>(R.id.shop_curtain).requestLayout()

        fadeOut.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {}
            override fun onAnimationRepeat(animation: Animation) {}
            override fun onAnimationEnd(animation: Animation) {
                onComplete()
            }
        })

        findViewById<View>(R.id.shop_curtain).startAnimation(fadeOut)
    }

    internal suspend fun preloadMapImages(maps: List<MapItemModel>) {
        //NOTE: We are still assuming the maps were retrieved in the correct order

        val preloadMapCount = min(maps.size, 4)
        // Only the first up to four maps are used. Example: six maps with three locations each
        // give 4 backgrounds plus 12 location images, so 16 preloads.
        val imagesToPreload = maps.slice(0 until preloadMapCount)
        val backgroundsToPreload = imagesToPreload.map { it.backgroundUrl }
        val locationsToPreload = imagesToPreload.flatMap { item -> item.locations.map { it.imageUrl } }

        val allImagesToPreload = backgroundsToPreload + locationsToPreload

        // One async per URL, so the Glide preload calls are issued concurrently in the activity's
        // scope.
        withContext(scope.coroutineContext) {
            allImagesToPreload.map { url ->
                async { Glide.with(this@ShopActivity).load(url).preload() }
            }
        }.awaitAll()

    }


    /**
     * Replacing the container removes the loader. retainInstance keeps the fragment across
     * configuration changes, which is why onCreate looks up FRAGMENT_TAG before loading again.
     * Null transitions make the swap immediate.
     */
    internal fun startShop() {

        val shopFragment = ShopFragment.newInstance(mode, productId)


        shopFragment.run {
            retainInstance = true

            enterTransition = null
            exitTransition = null
        }
        supportFragmentManager.beginTransaction()
                .replace(R.id.container, shopFragment, ShopFragment.FRAGMENT_TAG)
                .commit()
    }

    @Subscribe
    fun onShopShouldClose(event: ShopShouldCloseEvent) {

        // A second close request returns here before any analytics or animation.
        if (hasNotifiedUnityOfShopClose.getAndSet(true)) {
            return
        }

        // Example: closing 95,400 ms after creation reports a duration of "95".
        storeBus.post(AnalyticsEvent(AnalyticsEvent.STORE_CLOSE, mapOf("duration" to "${((System.currentTimeMillis() - started) / 1000).toInt()}")))

        // Posted sticky, so a subscriber that registers after this activity is gone still receives
        // it.
        storeBus.postSticky(OnShopClosedEvent(event.hasUpdates || shopHasUnlockedSomething))

        fadeOutShop {
            // finish only runs if the activity is not already finishing, for example when this was
            // reached from onDestroy.
            if (!isFinishing) {
                finish()
            }
        }
    }

    @Subscribe
    fun onShopHasUpdated(event: ShopDataHasUpdatedEvent) {
        shopHasUnlockedSomething = true
    }

    @Subscribe
    fun onWillLaunchPurchaseFlow(event: WillLaunchPurchaseFlowEvent) {
        isPurchasing = true
    }



    @Subscribe
    fun shouldPlayButtonSound(event: ShouldPlayButtonSoundEvent) {
        buttonSoundPlayer.start()
    }

    @Subscribe
    fun onConnectionDidChange(event: OnConnectionDidChangeEvent) {

        logDebug(TAG, "onConnectionDidChange() -> $event")

        // NETWORK_OK is only logged. NETWORK_GONE shows the offline dialog; when it closes,
        // connectivity is checked again, and the shop closes only for NoInternet or ServerDown.
        // Any other result keeps the shop open.
        when (event.state) {
            NetworkState.NETWORK_OK -> {
                logDebug(TAG, "onConnectionDidChange() -> What to do with this connection?")
            }

            NetworkState.NETWORK_GONE -> {
                logDebug(TAG, "onConnectionDidChange() -> We have lost connection")

                LifeDialogManager.getInstance().showDialog(this, DialogType.OFFLINE, AnimationType.SLIDE_UP, true, object : LifeDialogListener {
                    override fun onLifeDialogClosed() {
                        val connectResult = NetworkManager.getInstance().isConnected(this@ShopActivity)

                        if (connectResult == ConnectionResult.NoInternet || connectResult == ConnectionResult.ServerDown) {
                            logDebug(TAG, "onConnectionDidChange() -> Connection dialog closed while still disconnected, will finish app")
                            this@ShopActivity.onShopShouldClose(ShopShouldCloseEvent(false))
                        }

                    }
                })
            }

            else -> {

            }
        }

    }

    @Subscribe
    fun onAnalyticsEvent(event: AnalyticsEvent) {

        // A test build, whose "istestapp" resource string is "Yes", shows a toast and logs the
        // JSON instead of sending anything to Mixpanel.
        if ("Yes" == ResourceUtil.getResourceString(this, "istestapp")) {

            toast("AnalyticsEvent: ${event.eventName}")


            logDebug(TAG, "Analytics event: ${event.eventName}, props: ${event.props}, would have converted to json as: ${jsonparser.adapter(Map::class.java).toJson(event.props)}")

        } else {

            // Properties are sent as JSON only when present and non-empty; otherwise the bare
            // event name is tracked.
            if (event.props != null && event.props.isNotEmpty()) {
                Mixpanel.trackEventWithProperties(event.eventName, jsonparser.adapter(Map::class.java).toJson(event.props))
            } else {
                Mixpanel.trackEvent(event.eventName)
            }

        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REDEEM_RESULT_CODE) {

            logDebug(TAG, "Received redeem result: $data")
            // A missing intent or status extra is reported as "unknown".
            val status = data?.getStringExtra("status") ?: "unknown"
            // Sticky because activity results arrive before onResume, while this activity is still
            // unregistered from the bus.
            storeBus.postSticky(OnRedeemResult(resultCode, status))
        }
    }


    /**
     * Handle back-button events.
     */
    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {

        return when (keyCode) {
            KeyEvent.KEYCODE_BACK -> {
                backButtonListener?.let {
                    // A listener returning true consumes the key; otherwise the default back
                    // handling runs.
                    if (it.onBackButtonPressed()) {
                        return true
                    }
                }

                super.onKeyUp(keyCode, event)
            }

            else -> {
                super.onKeyUp(keyCode, event)
            }
        }
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        // Only the running-low and running-critical levels clear Glide's memory cache; other
        // levels go to super alone.
        if (level == TRIM_MEMORY_RUNNING_LOW || level == TRIM_MEMORY_RUNNING_CRITICAL) {
            logDebug(TAG, "onTrimMemory($level) -> Really getting low on memory, will clear stuff")
            Glide.get(this).clearMemory()
        }
    }

}
