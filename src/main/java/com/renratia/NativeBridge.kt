package com.renratia

import android.app.Activity
import android.content.Intent
import android.os.Build
import com.squareup.moshi.Moshi
import com.renratia.Logging.log
import com.renratia.activity.TocaSettingsActivity
import com.renratia.events.Events
import com.renratia.events.PausableDialog
import com.renratia.plugin.AndroidGallery
import com.renratia.utils.FileManager
import com.renratia.utils.RemoteConfigManager
import com.renratia.utils.UnityMessenger
import com.renratia.video.VideoPlayer
import com.renratia.video.VideoPlayerProperties
import com.renratia.view.TocaWebView
import com.renratia.view.TocaWebViewProperties
import com.unity3d.player.UnityPlayer
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

/**
 * Bridge between Unity and native code
 */
object NativeBridge {
  private val TAG = NativeBridge::class.java.simpleName

  private var lastWebOpen: Long = 0 // so we don't open too many at once.
  private var lastVideoOpen: Long = 0 // so we don't open too many at once.

  private var VIDEO_LAUNCH_THRESHOLD: Long = 1000 // so we don't open too many at once.

  private var WEB_LAUNCH_THRESHOLD: Long = 2000 // so we don't open too many at once.

  /**
   * Returns the SDK level the app is being run on
   *
   * @return The SDK level the app is being run on
   */
  @Suppress("unused")
  fun GetSdkLevel(): Int {
    return Build.VERSION.SDK_INT
  }

  /**
   * Copies a streaming asset file to another location in internal storage
   *
   * @param assetRoot The relative source path for the asset (i.e. "music/menu.ogg")
   * @param destination The path to where the file should be copied
   * @return True if the copy was successful
   */
  @Suppress("unused")
  fun CopyStreamingAssetToDestination(assetRoot: String,
                                      destination: String): Boolean {

    // The force unwrap throws a NullPointerException into the Unity caller if FileManager returns
    // null, rather than reporting false.
    return FileManager.copyAssetToDestination(assetRoot, destination)!!
  }

  /**
   * Copies a streaming asset file to internal storage
   *
   * @param assetRoot The filename of the streaming asset
   * @return True if the copy was successful
   */
  @Suppress("unused")
  fun CopyStreamingAssetToInternalStorage(assetRoot: String): Boolean {
    // Same as above: a null result from FileManager throws instead of returning false.
    return FileManager.copyAssetToInternalStorage(assetRoot)!!
  }

  /**
   * Plays an intro movie full screen without any media controls.
   *
   * @param filename The absolute Uri to the movie asset
   */
  @Suppress("unused")
  fun PlayIntroMovie(filename: String) {

    // Positional arguments map to: white opaque letterbox (1,1,1,1), start at 0 seconds, aspect
    // fill, absolute uri, no close button, close on touch, close on finish, no media controls, and
    // remove the intro overview.
    PlayMovieAsView(filename, 1f, 1f, 1f, 1f, 0f,
        VideoPlayerProperties.AspectRatio.ASPECT_FILL.value, false, false, true, true, false, true)

  }

  /**
   * Plays a movie full screen without any media controls.
   *
   * @param filename The filename of the movie asset
   * @param red The red value for the letter box
   * @param green The green value for the letter box
   * @param blue The blue value for the letter box
   * @param alpha The alpha value for the letter box
   * @param startTime The start position for the movie
   * @param aspect The aspect ratio for the movie
   * @param isStreamingAsset True if the filename points to a streaming asset, false if an absolute uri
   * @param showCloseButton True to display a close button
   * @param closeOnTouch True to close the film when the screen is touched
   * @param closeOnFinish True to close the film when it has finished playing
   * @param showMediaControls True to display media controls
   * @param removeIntroOverview True to remove the intro overview
   */
  @Suppress("unused")
  @JvmOverloads
  fun PlayMovieAsView(
    filename: String,
    red: Float,
    green: Float,
    blue: Float,
    alpha: Float,
    startTime: Float,
    aspect: Int,
    isStreamingAsset: Boolean,
    showCloseButton: Boolean = false,
    closeOnTouch: Boolean = false,
    closeOnFinish: Boolean = true,
    showMediaControls: Boolean = false,
    removeIntroOverview: Boolean = false
  ) {

    // Throttle: a call within 1000 ms of the last accepted video launch is dropped silently, with
    // no callback to Unity. The timestamp is only updated when a launch is accepted, so repeated
    // early calls do not extend the wait.
    if (lastVideoOpen + VIDEO_LAUNCH_THRESHOLD > System.currentTimeMillis()) {
      log(TAG, "playing video too soon. can only play it once every second, you'll have to wait a bit....")
      return
    } else {
      lastVideoOpen = System.currentTimeMillis()
    }

    log(TAG, "PlayMovieAsView("
        + filename + ", "
        + red + ", "
        + green + ", "
        + blue + ", "
        + alpha + ", "
        + startTime + ", "
        + aspect + ", "
        + isStreamingAsset + ", "
        + showCloseButton + ", "
        + closeOnTouch + ", "
        + closeOnFinish + ", "
        + showMediaControls + ", "
        + removeIntroOverview + ")")

    val props = VideoPlayerProperties.Builder(filename)
        .showUi(showMediaControls)
        .showCloseButton(showCloseButton)
        .closeOnClick(closeOnTouch)
        .closeOnFinish(closeOnFinish)
        .red(red)
        .blue(blue)
        .green(green)
        .alpha(alpha)
        .startPos(startTime.toInt())
        .aspectFit(aspect)
        .removeIntroOverview(removeIntroOverview)
        .build()
    props.isAbsolutePath = !isStreamingAsset

    // Unity is told the video will appear before the player is created. Its matching disappear
    // message comes only from the listener, so Unity receives the pair only if the player invokes
    // that listener.
    UnityMessenger.sendMessage(UnityMessenger.GO_CONTROLLER, UnityMessenger.CONTROLLER_INVOKE_ON_VIDEO_APPEAR, "ok")
      
    val player = VideoPlayer()
    player.setVideoPlayerListener(VideoPlayer.VideoPlayerListener {
      UnityMessenger.sendMessage(UnityMessenger.GO_CONTROLLER, UnityMessenger.CONTROLLER_INVOKE_ON_VIDEO_DISAPPEAR, "ok")
    })
    // Passing null as the third argument uses the init overload without the optional value.
    player.init(UnityPlayer.currentActivity, props, null)

  }

  /**
   * Shows a movie full screen with the passed in properties.
   *
   * @param filename The filename of the movie asset
   * @param red The red value for the letter box
   * @param green The green value for the letter box
   * @param blue The blue value for the letter box
   * @param alpha The alpha value for the letter box
   * @param startTime The start position for the movie
   * @param aspectFit The aspect ratio for the movie
   * @param isAbsolutePath True if the filename is an absolute path
   */
  @Suppress("unused")
  @JvmOverloads
  fun PlayMovieWithProperties(
    filename: String,
    red: Float,
    green: Float,
    blue: Float,
    alpha: Float,
    startTime: Float,
    aspectFit: Int,
    isAbsolutePath: Boolean = false) {

    log(TAG, "PlayMovieWithProperties("
        + filename + ", "
        + red + ", "
        + green + ", "
        + blue + ", "
        + alpha + ", "
        + startTime + ", "
        + aspectFit + ", "
        + isAbsolutePath + ")")

    // Shares lastVideoOpen with PlayMovieAsView, so a launch through either method blocks the
    // other for the same 1000 ms window. Unlike PlayMovieAsView, the call is logged before the
    // throttle check, so dropped calls still show up in the log.
    if (lastVideoOpen + VIDEO_LAUNCH_THRESHOLD > System.currentTimeMillis()) {
      log(TAG, "playing video too soon. can only play it once every second, you'll have to wait a bit....")
      return
    } else {
      lastVideoOpen = System.currentTimeMillis()
    }

    val props = VideoPlayerProperties.Builder(filename)
        .showUi(false)
        .showCloseButton(true)
        .closeOnClick(false)
        .closeOnFinish(false)
        .red(red)
        .blue(blue)
        .green(green)
        .alpha(alpha)
        .startPos(startTime.toInt())
        .aspectFit(aspectFit)
        .build()
    props.isAbsolutePath = isAbsolutePath

    UnityMessenger.sendMessage(UnityMessenger.GO_CONTROLLER, UnityMessenger.CONTROLLER_INVOKE_ON_VIDEO_APPEAR, "ok")

    val player = VideoPlayer()
    player.setVideoPlayerListener(VideoPlayer.VideoPlayerListener {
      UnityMessenger.sendMessage(UnityMessenger.GO_CONTROLLER, UnityMessenger.CONTROLLER_INVOKE_ON_VIDEO_DISAPPEAR, "ok")
    })
    player.init(UnityPlayer.currentActivity, props, null)

  }

  /**
   * Opens a web page in an Android WebView
   *
   * @param url The URL to the web page
   * @param callbackDidAppear The name of the callback method to call when the web view finishes loading
   * @param callbackDidDisappear The name of the callback method to call when the dialog dismisses
   * @param appendHomeButtonParams true to append special home button params to link
   * @param forwardInternalHrefs true if any internal links shall be opened by unity
   * @param precheckServer true if a separate http request must be made before the web view starts loading
   */
  @Suppress("unused")
  fun OpenWebView(
    url: String,
    callbackDidAppear: String,
    callbackDidDisappear: String,
    appendHomeButtonParams: Boolean,
    forwardInternalHrefs: Boolean,
    precheckServer: Boolean
  ) {

    // The threshold is 2000 ms although the log message says once every second. Both player
    // methods share one timestamp, but the web view has its own, so a video and a web page can
    // open back to back.
    if (lastWebOpen + WEB_LAUNCH_THRESHOLD > System.currentTimeMillis()) {
      log(TAG, "opening webview too soon. can only open it once every second, you'll have to wait a bit....")
      return
    } else {
      lastWebOpen = System.currentTimeMillis()
    }

    log(TAG, String.format("PlayIntroMovie(%s) -> Found UnityInterface. Will show url with %s", url, TocaWebView::class.java.simpleName))

    // on Nextbook the web view is opened from the ui thread
    if (TocaConfiguration.platform == TocaConfiguration.Platform.Nextbook) {
      UnityPlayer.currentActivity.runOnUiThread {
        _openWebView(url, callbackDidAppear, callbackDidDisappear, appendHomeButtonParams, forwardInternalHrefs, precheckServer)
      }
    } else {
      _openWebView(url, callbackDidAppear, callbackDidDisappear, appendHomeButtonParams, forwardInternalHrefs, precheckServer)
    }
  }

  // opens the full screen web view
  internal fun _openWebView(
    url: String,
    callbackDidAppear: String,
    callbackDidDisappear: String,
    appendHomeButtonParams: Boolean,
    forwardInternalHrefs: Boolean,
    precheckServer: Boolean
  ) {

    val props = TocaWebViewProperties.Builder(url)
        .callbackDidAppear(callbackDidAppear)
        .callbackDidDisappear(callbackDidDisappear)
        .appendHomeButtonParameter(appendHomeButtonParams)
        .forwardNonHttpLinks(forwardInternalHrefs)
        .precheckServer(precheckServer)
        .build()

    // The appear callback is sent as soon as the view is requested, not when the page finishes
    // loading. The callback names come from the caller and are used as Unity method names on the
    // TocaGrowTool object.
    UnityMessenger.sendMessage(UnityMessenger.GO_CONTROLLER, props.callbackDidAppear, "ok")
    val view = TocaWebView()
    view.setWebViewListener(TocaWebView.TocaWebViewListener {
      UnityMessenger.sendMessage(UnityMessenger.GO_CONTROLLER, props.callbackDidDisappear, "ok")
    })
    view.show(UnityPlayer.currentActivity, props, null)

  }

  @Suppress("unused")
  fun ShowFlightCloseButton() {
    log(TAG, "ShowFlightCloseButton only implemented on Panasonic branches")
  }

  @Suppress("unused")
  fun ShowSettings(settings: String,
                   growtoolVersion: String,
                   crosspromoMode: String,
                   analyticsMode: String,
                   sdk: String,
                   parentsUrl: String) {

    log(TAG, "ShowSettings("
        + settings + ", "
        + growtoolVersion + ", "
        + crosspromoMode + ", "
        + analyticsMode + ", "
        + sdk + ", "
        + parentsUrl + ")"
    )

    val activity: Activity = UnityPlayer.currentActivity
    val intent = Intent(activity, TocaSettingsActivity::class.java)

    // These extra keys are read by TocaSettingsActivity, so renaming any of them on one side
    // breaks the other.
    intent.putExtra("com.renratia.settings.json", settings)
    intent.putExtra("growtoolVersion", growtoolVersion)
    intent.putExtra("crosspromoMode", crosspromoMode)
    intent.putExtra("analyticsMode", analyticsMode)
    intent.putExtra("sdk", sdk)
    intent.putExtra("parentsUrl", parentsUrl)

    activity.startActivity(intent)

  }

  @Suppress("unused")
  fun ToggleSettings(visible: Boolean) {
    val settingsAction = mapOf(Events.CrossPromoAction.SETTINGS to visible)
    EventBus.getDefault().post(Events.CrossPromoEvent(settingsAction))
  }

  @Suppress("unused")
  fun ToggleGrownups(visible: Boolean) {
    val grownupAction = mapOf(Events.CrossPromoAction.GROWNUPS to visible)
    EventBus.getDefault().post(Events.CrossPromoEvent(grownupAction))
  }

  @Suppress("unused")
  fun TogglePromo(visible: Boolean, url: String) {
    val promoAction = mapOf(Events.CrossPromoAction.PROMO to visible)
    // Only the promo action carries a url alongside the visibility flag.
    EventBus.getDefault().post(Events.CrossPromoEvent(promoAction, url))
  }

  @Suppress("unused")
  fun ToggleGuiEnabled(enabled: Boolean) {
    val setGuiEnabled = mapOf(Events.CrossPromoAction.ENABLE to enabled)
    EventBus.getDefault().post(Events.CrossPromoEvent(setGuiEnabled))
  }

  @Suppress("unused")
  fun SaveImage(path: String, albumName: String, prefix: String) {
    // The argument order differs from this method's own parameters: prefix is passed before
    // albumName.
    AndroidGallery.SavePhoto(UnityPlayer.currentActivity, path, prefix, albumName)
  }

  @Suppress("unused")
  fun GetRemoteConfigs(context: Activity): String {
    val manager = RemoteConfigManager.getInstance(context.application)
    val configs = manager.remoteConfigs
    val moshi = Moshi.Builder().build()
    // The raw Map adapter serialises keys and values by their runtime types. The result is a JSON
    // object string for Unity.
    return moshi.adapter(Map::class.java).toJson(configs)
  }

  private var dialog: PausableDialog? = null

  @Subscribe
  @Suppress("unused")
  fun onLifecycleEvent(event: Events.OnLifecycleEvent) {

    log(TAG, "onLifecycleEvents($event)")

    when(event.event) {
      Events.Lifecycle.PAUSE -> {

        // Unregistering on PAUSE means this object receives no further events until the RESUME
        // branch registers it again. That only happens if a RESUME event still reaches it, so
        // something else must deliver that event or keep the registration alive.
        if (EventBus.getDefault().isRegistered(this)) {
          EventBus.getDefault().unregister(this)
        }

        // The dismissal is posted to the UI thread because dialogs must be touched there. The
        // posted block rechecks with safe calls because dialog may have been cleared by
        // cleanDialog before it runs.
        if (dialog != null && dialog!!.dialog.isShowing) {
          UnityPlayer.currentActivity.runOnUiThread {
            dialog?.dialog?.dismiss()
            dialog = null
          }
        }
      }
      Events.Lifecycle.RESUME -> {
        if (!EventBus.getDefault().isRegistered(this)) {
          EventBus.getDefault().register(this)
        }
      }
      else -> {
      }
    }
  }

  /**
   * Called when the dialog closes by itself, so the PAUSE handler will not try to dismiss a dialog
   * that is already gone.
   */
  internal fun cleanDialog() {
    dialog = null
  }
}
