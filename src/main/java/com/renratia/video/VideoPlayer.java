/*
 * Shows a full-screen video overlay on top of the activity and pauses the Unity side through
 * EventBus while it is up. init inflates the layout, registers for EventBus and back-button
 * callbacks, and attaches the view. Once the TextureView's surface is available,
 * prepareAndStartVideoPlayer creates a MediaPlayer, sizes the surface for the chosen aspect mode
 * and starts playback. The movie comes from an absolute path, from a copy in internal storage
 * taken from assets or the expansion zip, or from a plain file path. A curtain in the background
 * color hides the surface until frames render. The close button, taps, back key, completion,
 * activity destroy, onError and a failed player creation all end in destroy(), which releases the
 * player, removes the view, resumes Unity and notifies the listener.
 */
package com.renratia.video;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.MediaController;
import android.widget.RelativeLayout;

import com.google.android.vending.expansion.zipfile.APKExpansionSupport;
import com.google.android.vending.expansion.zipfile.ZipResourceFile;
import com.renratia.Logging;
import com.renratia.R;
import com.renratia.activity.RenraTiaGameActivity;
import com.renratia.events.Events;
import com.renratia.utils.ViewUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Implements the activity's back-button hook so a back press closes the video. Nothing in the
 * class resets finished, so once destroy() has run, isFinished() keeps returning true.
 */
public class VideoPlayer implements RenraTiaGameActivity.BackButtonListener
{
    /**
     * Called at the very end of destroy(), after the view has been removed, Unity resume has been
     * posted and every view reference and mContext have been nulled.
     */
    public interface VideoPlayerListener {
        void onVideoFinished();
    }

    private final static String TAG = VideoPlayer.class.getSimpleName();
    /**
     * Wall-clock format used only by logTime, giving hours, minutes, seconds and milliseconds.
     */
    private final static DateFormat logFormat = new SimpleDateFormat("HH:mm:ss.SSS");
    /**
     * Root of the inflated videoplayer layout. Its height is set in init, and onPrepared may
     * replace its size, gravity and margins.
     */
    private ViewGroup mVideoRootContainer;
    private VideoPlayerProperties mProps;
    private Activity mContext;
    private MediaPlayer mMediaPlayer;
    private MediaController mMediaController;
    private TextureView mSurface;
    /**
     * Solid-color cover over the texture surface. toggleCurtain hides it once frames are
     * rendering, so the viewer never sees an empty surface.
     */
    private View mSurfaceCurtain;
    private ImageButton mCloseButton;
    private VideoPlayerListener listener;
    /**
     * Full-size layer that takes taps when closeOnClick is set and always takes the back key
     * through its key listener.
     */
    private View mInputReceiver;
    /**
     * Milliseconds. Passed as a delay to toggleCurtain, where only its sign matters: any positive
     * delay waits a fixed 150 ms. On Nexus models it is also the start of the fade.
     */
    private static final int SURFACE_CURTAIN_LAG = 300;
    /**
     * Set only at the end of destroy().
     */
    private boolean finished = false;
    /**
     * Set by onPause and cleared by onResume. While it is true, onSurfaceTextureSizeChanged does
     * not restart playback.
     */
    private boolean activityPaused = false;
    /**
     * Set at the start of destroy(). The create-failure check reads it, so the missing-file
     * branch, which has already destroyed, does not destroy a second time.
     */
    private boolean isDestroying = false;
    /**
     * Last percentage reported by the buffering listener, served to the media controller.
     * destroy() resets it to 0.
     */
    private int mBufferPercentage = 0;
    /**
     * True only when onPause interrupted a playing video, so that onResume knows to restart it.
     */
    private boolean shouldPlayAtResume = false;
    /**
     * Playback position in milliseconds saved by onPause; -1 means none. It is consumed, and reset
     * to -1, by onResume or by the existing-player branch of prepareAndStartVideoPlayer.
     */
    private int pausedPosition = -1;

    /**
     * Builds and attaches the overlay but does not start playback, which waits for the
     * TextureView's surface to become available. It registers this object with EventBus and, for
     * RenraTiaGameActivity, as the back-button listener; destroy() undoes both, so init and
     * destroy must be paired.
     */
    public void init(final Activity context, VideoPlayerProperties properties, final ViewGroup ensureSameRootContainer)
    {
        Logging.log(TAG, "VideoPlayer.init");
        mContext = context;
        mProps = properties;

        // Prepare for Activity callbacks (lifecycle and backbutton).
        EventBus.getDefault().register(this);
        if (mContext instanceof RenraTiaGameActivity) {
            ((RenraTiaGameActivity)mContext).setBackButtonListener(this);
        }

        // With a non-null root, LayoutInflater.inflate attaches the layout to that root and
        // returns the root itself. With null, it returns the layout's own top view.
        mVideoRootContainer = (ViewGroup)LayoutInflater.from(mContext).inflate(R.layout.videoplayer, ensureSameRootContainer);
        mSurfaceCurtain = mVideoRootContainer.findViewById(R.id.video_texture_surface_curtain);
        mSurface = mVideoRootContainer.findViewById(R.id.video_texture_surface);
        mSurface.setSurfaceTextureListener(new TBSurfaceTextureListener());
        mCloseButton = mVideoRootContainer.findViewById(R.id.video_texture_close);

        // Fill up entire screen
        int height = ViewUtil.getScreenResolution(context).second;

        Logging.log(TAG, "Setting screen height to " + height);
        // A freshly inflated view with no parent has no layout params yet, so they are created
        // here with full width and the screen's height.
        if (mVideoRootContainer.getLayoutParams() == null) {
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
            mVideoRootContainer.setLayoutParams(params);
        } else {
            mVideoRootContainer.getLayoutParams().height = height;
        }
        mVideoRootContainer.requestLayout();

        Logging.log(TAG, "Setting background colors. Bg r: " + mProps.red + ", g: " + mProps.green + ", b: " + mProps.blue + ", a: " + mProps.alpha);
        final View texContainer = mVideoRootContainer.findViewById(R.id.video_texture_container);
        // colorFromFloat maps each 0..1 component to 0..255; for example, alpha 1.0 gives 255 and
        // 0.5 gives 127. The container and the curtain get the same color, so lifting the curtain
        // shows no color jump before the video appears.
        texContainer.setBackgroundColor(Color.argb(colorFromFloat(mProps.alpha), colorFromFloat(mProps.red), colorFromFloat(mProps.green), colorFromFloat(mProps.blue)));
        mSurfaceCurtain.setBackgroundColor(Color.argb(colorFromFloat(mProps.alpha), colorFromFloat(mProps.red), colorFromFloat(mProps.green), colorFromFloat(mProps.blue)));

        // Without showCloseButton, the button is set to GONE, so it takes no layout space, rather
        // than just being hidden.
        if (mProps.showCloseButton)
        {
            mCloseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onFinished();
                }
            });
        }
        else
        {
            mCloseButton.setVisibility(View.GONE);
        }

        // Unity is paused as soon as the overlay is built, before the view is attached. The
        // matching resumeUnity() is in destroy().
        pauseUnity();

        mInputReceiver = mVideoRootContainer.findViewById(R.id.video_texture_touchreceiver);
        // The input layer is made visible even without closeOnClick, because it still carries the
        // back-key listener below.
        mInputReceiver.setVisibility(View.VISIBLE);

        if (mProps.closeOnClick)
        {
            Logging.log(TAG, "close on click = true -> using touchReceiver layer");
            mInputReceiver.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Logging.log(TAG, "touchReceiver.onClick()");
                    onFinished();
                }
            });
        }

        // An OnKeyListener only sees key events dispatched to this view. Back closes the video;
        // returning false for other keys lets them continue to other handlers.
        mInputReceiver.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                Logging.log(TAG, "Input receiver received key event.");
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    Logging.log(TAG, "InputReceiver received onKey() -> ");
                    onFinished();
                    return true;
                }
                return false;
            }
        });

        // runOnUiThread runs immediately when already on the UI thread and queues otherwise, so
        // the log line below can come before the view is actually attached.
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ViewUtil.getRootContainer(context).addView(mVideoRootContainer);
            }
        });

        Logging.log(TAG, "View added.");
    }

    /**
     * Shows the curtain at once, or starts hiding it. Any positive delay hides it after a fixed
     * 150 ms. Zero or a negative delay hides it at once, except on Nexus models, where it fades
     * out. For example, toggleCurtain(false, 300) hides after 150 ms, while the rendering-start
     * callback's toggleCurtain(false, -1) hides immediately on most devices.
     */
    public void toggleCurtain(boolean visible, long delay) {
        if (visible) {
            // This branch reads the curtain without a null check, so it relies on being called
            // between init and destroy.
            mSurfaceCurtain.setVisibility(View.VISIBLE);
        } else {
            // The overlay-removal event is posted on every hide request, even when the curtain is
            // already gone.
            EventBus.getDefault().post(new Events.RemoveOverlayEvent());
            if (mSurfaceCurtain != null && mSurfaceCurtain.getVisibility() == View.GONE) return;
            if (delay > 0) {
                // new Handler() binds to the calling thread's Looper. The runnable rechecks the
                // curtain and mContext because destroy() may have nulled them during the wait.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (mSurfaceCurtain != null && mSurfaceCurtain.getVisibility() == View.VISIBLE && mContext != null) {
                            mContext.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Logging.log(TAG, "Setting curtain visibility to gone");
                                    mSurfaceCurtain.setVisibility(View.GONE);
                                }
                            });
                        }
                    }
                }, 150);
            }
            else
            {
                // On Nexus models, a 300 ms fade starts after 300 ms and the view is set to GONE
                // at 300 + 300 = 600 ms. The view stays VISIBLE during the fade, so the second
                // runnable's visibility check still passes.
                if (Build.MODEL.contains("Nexus")) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (mSurfaceCurtain != null && mSurfaceCurtain.getVisibility() == View.VISIBLE && mContext != null) {
                                mContext.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Animation fadeOut = AnimationUtils.loadAnimation(mContext, R.anim.fade_out);
                                        fadeOut.setDuration(300);
                                        mSurfaceCurtain.setAnimation(fadeOut);
                                        mSurfaceCurtain.startAnimation(fadeOut);
                                    }
                                });
                            }
                        }
                    }, SURFACE_CURTAIN_LAG);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (mSurfaceCurtain != null && mSurfaceCurtain.getVisibility() == View.VISIBLE && mContext != null) {
                                mContext.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Logging.log(TAG, "Setting curtain visibility to gone");
                                        mSurfaceCurtain.setVisibility(View.GONE);
                                    }
                                });
                            }
                        }
                    }, SURFACE_CURTAIN_LAG + 300);
                }
                else
                {
                    // Every other model hides the curtain immediately.
                    mSurfaceCurtain.setVisibility(View.GONE);
                }
            }
        }
    }

    public void setVideoPlayerListener(VideoPlayerListener listener) {
        this.listener = listener;
    }

    /**
     * The order matters. The player is stopped and released and the callbacks are detached before
     * the view is removed. getRootContainer() needs mContext, so removal comes before mContext is
     * nulled. Unity is resumed only after the view is gone, and the listener runs last.
     */
    private void destroy()
    {
        Logging.log(TAG, "destroy() -> Resuming unity and stopping media player");
        isDestroying = true;
        if (mMediaController != null) {
            // The controller is hidden first so it stops calling into a player that is about to
            // be released.
            mMediaController.hide();
        }

        if (mMediaPlayer != null)
        {
            // stop() is called only while playing; release() runs in every case.
            if (mMediaPlayer.isPlaying()) mMediaPlayer.stop();
            mMediaPlayer.release();
        }

        if (mSurface != null )
        {
            // Detaching the texture listener keeps later surface callbacks from reaching
            // prepareAndStartVideoPlayer after the player and fields are gone.
            mSurface.setSurfaceTextureListener(null);
        }

        if (mCloseButton != null)
        {
            mCloseButton.setOnClickListener(null);
        }

        // The curtain is still showing here when the video closes before the curtain was lifted,
        // for example before the first frame rendered. In that case, the overlay-removal event is
        // posted once more.
        if (mSurfaceCurtain != null && mSurfaceCurtain.getVisibility() == View.VISIBLE)
        {
            mSurfaceCurtain.setVisibility(View.GONE);
            EventBus.getDefault().post(new Events.RemoveOverlayEvent());
        }

        EventBus.getDefault().unregister(this);
        if (mContext instanceof RenraTiaGameActivity) {
            ((RenraTiaGameActivity) mContext).setBackButtonListener(null);
        }

        Logging.log(TAG, "destroy() -> Removing view!");

        getRootContainer().removeView(mVideoRootContainer);
        getRootContainer().requestLayout();

        resumeUnity();

        // Cleanup
        mMediaPlayer = null;
        mMediaController = null;
        mSurface = null;
        mSurfaceCurtain = null;
        mCloseButton = null;
        mVideoRootContainer = null;
        mInputReceiver = null;
        mBufferPercentage = 0;

        // finished is set before the listener call, so isFinished() already reads true inside
        // onVideoFinished.
        finished = true;
        mContext = null;

        if(listener != null) {
            listener.onVideoFinished();
        }
    }

    private void pauseUnity()
    {
        Logging.log(TAG, "Posting pauseUnity event");
        EventBus.getDefault().post(new Events.PauseUnityEvent());
    }

    private void resumeUnity()
    {
        Logging.log(TAG, "Posting resumeUnity event");
        EventBus.getDefault().post(new Events.ResumeUnityEvent());
    }

    public boolean isFinished()
    {
        return finished;
    }

    /**
     * Returns the parent of the view that ViewUtil.getLeafView picks under the activity's content
     * view. It needs mContext to be non-null.
     */
    private ViewGroup getRootContainer()
    {
        View rootView = mContext.findViewById(android.R.id.content);
        return (ViewGroup)ViewUtil.getLeafView((ViewGroup)rootView).getParent();
    }

    /**
     * The common close path for the close button, tap layer, back key, completion and activity
     * destroy.
     */
    public void onFinished()
    {
        // Unity will be paused + video started and on finished/error resume
        // unity and stop player.
        destroy();
    }

    /**
     * Performs the same teardown as onFinished.
     */
    public void onError() {
        // Unity will be paused + video started and on finished/error resume
        // unity and stop player.
        destroy();
    }

    /**
     * Called from the surface callbacks with a new Surface wrapping the TextureView's texture. If
     * a player already exists, it is only moved to the new surface and resumed. Otherwise a player
     * is created and configured, and the onPrepared handler sizes the views and starts it.
     */
    private void prepareAndStartVideoPlayer(Surface surface)
    {
        Logging.log(TAG, "prepareAndStartVideoPlayer() -> called.");

        if (mMediaPlayer != null)
        {
            Logging.log(TAG, "prepareAndStartVideoPlayer() -> mMediaPlayer is not null. probably ready to play. Paused position: " + pausedPosition + ", file length: " + mMediaPlayer.getDuration());
            mMediaPlayer.setSurface(surface);

            // Resumes from a saved position only when it lies inside the video. For example,
            // pausedPosition 12000 with duration 60000 seeks to 12000 ms and starts in
            // onSeekComplete, while -1 starts from the current position. The seek listener removes
            // itself so later controller seeks do not auto-start.
            if (pausedPosition > 0 && mMediaPlayer.getDuration() > pausedPosition) {
                mMediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                    @Override
                    public void onSeekComplete(MediaPlayer mp) {
                        mp.start();
                        logTime("MediaPlayer.onSeekComplete");
                        mMediaPlayer.setOnSeekCompleteListener(null);
                        // MEDIA_INFO_VIDEO_RENDERING_START was added in API 17. On 16 and below,
                        // the curtain is lifted here on a timer instead of by the info listener.
                        if ( Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN ) {
                            toggleCurtain(false, SURFACE_CURTAIN_LAG);
                        }
                    }
                });
                mMediaPlayer.seekTo(pausedPosition);
                // Cleared right away so that a later surface change does not seek back to the same
                // spot again.
                pausedPosition = -1;
            } else {
                logTime("MediaPlayer not null and starting....");
                mMediaPlayer.start();
                if ( Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN ) {
                    toggleCurtain(false, SURFACE_CURTAIN_LAG);
                }
            }

            return;
        }

        Logging.log(TAG, "prepareAndStartVideoPlayer() -> MediaPlayer is null, creating new....");

        // The lookup order for the movie is: an absolute URI when flagged; otherwise the
        // internal-storage copy, then assets, then the expansion file; and last, movieUri as an
        // existing file path.
        if (mProps.isAbsolutePath)
        {
            Logging.log(TAG, "Treating " + mProps.movieUri + " as an absolute path.");
            // MediaPlayer.create returns null on failure, which the check below turns into a
            // teardown.
            mMediaPlayer = MediaPlayer.create(mContext, Uri.parse(mProps.movieUri));
        }
        else
        {
            String videoPath = getFilePathFromAssets(mProps.movieUri);
            if (videoPath == null)
            {
                Logging.logError(TAG, "prepareAndStartVideoPlayer() -> Failed to get file path from assets for file: " + mProps.movieUri);
                // Copying failed, so movieUri is tried as a plain file path before giving up.
                File f = new File(mProps.movieUri);
                if (!f.exists())
                {
                    Logging.logError(TAG, "And path is not absolute");
                    // After this destroy(), mMediaPlayer stays null. isDestroying then stops the
                    // null check below from tearing down twice.
                    destroy();
                }
                else
                {
                    Logging.logWarning(TAG, "prepareAndStartVideoPlayer() -> Using path " + mProps.movieUri + " as absolute path. Please update referencing call to add correct prop.");
                    mMediaPlayer = MediaPlayer.create(mContext, Uri.parse(mProps.movieUri));
                }
            }
            else
            {
                Logging.log(TAG, "prepareAndStartVideoPlayer() -> Setting video uri to " + videoPath);
                mMediaPlayer = MediaPlayer.create(mContext, Uri.parse(videoPath));
            }
        }
        
        if (mMediaPlayer == null)
        {
            Logging.log(TAG, "Failed to create MediaPlayer. Will destroy VideoPlayer instance.");
            if (!isDestroying) {
                destroy();
            }
            return;
        }

        // Lifts the curtain as soon as the first video frame renders. Returning false leaves the
        // info event marked as unhandled.
        mMediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START)
                {
                    Logging.log(TAG, "onInfo(MEDIA_INFO_VIDEO_RENDERING_START): " + extra);
                    toggleCurtain(false, -1);
                }
                return false;
            }
        });

        // The surface is bound before playback, so frames go to the TextureView from the first
        // one.
        mMediaPlayer.setSurface(surface);

        // The controller is anchored to the surface and gets the adapter below. onPrepared enables
        // it through a posted runnable.
        if (mProps.showUi)
        {
            mMediaController = new TBMediaController(mContext);
            mMediaController.setAnchorView(mSurface);
            mMediaController.setMediaPlayer(new TBMediaPlayerControl());
        }

        // startPos is in seconds; for example, 5 seeks to 5000 ms.
        if (mProps.startPos > 0)
        {
            mMediaPlayer.seekTo(mProps.startPos*1000);
        }

        mMediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
                mBufferPercentage = percent;
            }
        });

        // Sizes the surface, and for some modes the root container, to the video's aspect ratio.
        // Playback starts only after the layout params are set.
        mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                logTime("MediaPlayer.onPrepared()");

                // Posted on the current thread's Looper, so the controller is enabled after this
                // callback returns.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        Logging.log(TAG, "onPrepared() -> enabling media controller");
                        if (mMediaController != null)
                        {
                            mMediaController.setEnabled(true);
                        }
                    }
                });

                // Keep aspect ratio in mind.
                RelativeLayout.LayoutParams videoLp;
                FrameLayout.LayoutParams containerLp;
                // These casts rely on the layout: the surface must sit in a RelativeLayout, and
                // the root container in a FrameLayout.
                videoLp = (RelativeLayout.LayoutParams)mSurface.getLayoutParams();
                containerLp = (FrameLayout.LayoutParams)mVideoRootContainer.getLayoutParams();
                float videoProportion;
                float screenProportion;

                float videoWidth  = mp.getVideoWidth();
                float videoHeight = mp.getVideoHeight();
                // The display's full width and height in pixels are the target area for every
                // aspect mode below.
                float screenWidth = mContext.getWindowManager().getDefaultDisplay().getWidth();
                float screenHeight = mContext.getWindowManager().getDefaultDisplay().getHeight();

                videoProportion = videoWidth / videoHeight;
                screenProportion = screenWidth / screenHeight;

                // Fit letterboxes inside the screen and resizes only the surface. For example, a
                // 1440x1080 video (1.33) on a 1920x1080 screen (1.78) is narrower, so the surface
                // becomes 1.333 × 1080 = 1440 wide and 1080 high.
                if (mProps.aspectRatio == VideoPlayerProperties.AspectRatio.ASPECT_FIT) {
                    Logging.log(TAG, "onPrepared() -> AspectFit. Screen w: " + screenWidth + ", h: " + screenHeight + ". Video w: " + videoWidth + ", h: " + videoHeight);

                    if (videoProportion > screenProportion) {
                        videoLp.width = (int) screenWidth;
                        videoLp.height = (int) (screenWidth / videoProportion);
                    } else {
                        videoLp.width = (int) (videoProportion * screenHeight);
                        videoLp.height = (int) screenHeight;
                    }
                } else if (mProps.aspectRatio == VideoPlayerProperties.AspectRatio.ASPECT_FILL) {
                    // Fill scales by the larger of the two ratios so both sides cover the screen.
                    // For the same 1440x1080 video on 1920x1080, wRatio is 1.333 and hRatio is
                    // 1.0, so the ratio is 1.333 and the scaled size is 1920x1440.
                    float wRatio = screenWidth / videoWidth;
                    float hRatio = screenHeight / videoHeight;
                    float ratio = Math.max(wRatio, hRatio);
                    int horizontalMargin = 0;
                    int verticalMargin = 0;

                    float scaledWidth = videoWidth * ratio;
                    float scaledHeight = videoHeight * ratio;

                    // Half of each overflow becomes a negative margin. In the example, 1440 − 1080
                    // = 360 of height overflow gives verticalMargin −180, so the centered view
                    // hangs 180 px past the top and bottom edges.
                    float widthOverflow = scaledWidth - screenWidth;
                    if (widthOverflow > 0) {
                        horizontalMargin -= (int) (widthOverflow / 2f);
                    }
                    float heightOverflow = scaledHeight - screenHeight;
                    if (heightOverflow > 0) {
                        verticalMargin -= (int) (heightOverflow / 2f);
                    }

                    Logging.log(TAG, String.format("onPrepared() -> AspectFill. Screen w: %s, h: %s. Video w: %s, h: %s. wRatio: %s, hRatio: %s, Ratio: %s. Set w: %s, h: %s, Margins horizontal: %s, vertical: %s",
                            screenWidth, screenHeight, videoWidth, videoHeight, wRatio, hRatio, ratio, scaledWidth, scaledHeight, horizontalMargin, verticalMargin));

                    videoLp.width = (int) scaledWidth;
                    videoLp.height = (int) scaledHeight;
                    containerLp.width = videoLp.width;
                    containerLp.height = videoLp.height;

                    containerLp.gravity = Gravity.CENTER;

                    if (horizontalMargin < 0 || verticalMargin < 0) {
                        Logging.log(TAG, "onPrepared() -> Setting negative margins on surface");
                        videoLp.setMargins(horizontalMargin, verticalMargin, horizontalMargin, verticalMargin);
                        containerLp.setMargins(horizontalMargin, verticalMargin, horizontalMargin, verticalMargin);
                    }
                } else {
                    // Any other aspect mode sizes like fit but also shrinks the root container to
                    // the video's size. For example, a 1920x800 video on 1920x1080 gives 1920x800
                    // for both.
                    if (videoProportion > screenProportion) {
                        videoLp.width = (int) screenWidth;
                        videoLp.height = (int) (screenWidth / videoProportion);
                        containerLp.width = videoLp.width;
                        containerLp.height = videoLp.height;
                    } else {
                        videoLp.width = (int) (videoProportion * screenHeight);
                        videoLp.height = (int) screenHeight;
                        containerLp.width = videoLp.width;
                        containerLp.height = videoLp.height;
                    }
                }

                Logging.log(TAG, "onPrepared() -> Video Layout size set to: width: " + videoLp.width + ", height: " + videoLp.height + ". Margins. l: " + videoLp.leftMargin + ", t: " + videoLp.topMargin + ", r: " + videoLp.rightMargin + ", b: " + videoLp.bottomMargin + ".");
                // The updated params are applied and the root is invalidated before playback
                // starts.
                mSurface.setLayoutParams(videoLp);
                mVideoRootContainer.setLayoutParams(containerLp);
                mVideoRootContainer.postInvalidate();

                logTime("onPrepared() -> Recalculating layout.");

                mp.start();
            }
        });

        // Only logs; size changes after preparation do not resize the views.
        mMediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                Logging.log(TAG, "onVideoSizeChangedListener(mp, " + width + ", " + height + ")");
            }
        });

        // Without closeOnFinish, reaching the end does not close anything; the overlay stays until
        // another close path runs.
        if (mProps.closeOnFinish)
        {
            mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    onFinished();
                }
            });
        }

        // Routes the video's audio to the music stream.
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
    }

    private void logTime(String msg)
    {
    	Logging.log(TAG, String.format("TimeLog: %s -> %s", logFormat.format(new Date()), msg));
    }

    /**
     * When taps don't close the video, a touch shows the controller for 5 seconds. Returning false
     * leaves the event unconsumed. It reads mProps, so it needs init to have run.
     */
    public boolean onTouchEvent(MotionEvent event) {

        if (mProps.closeOnClick == false && mMediaController != null)
        {
            mMediaController.show(5000);
        }
        return false;
    }

    /**
     * Forwards the controller's calls to whatever mMediaPlayer currently holds. Only
     * getAudioSessionId checks for null.
     */
    private final class TBMediaPlayerControl implements MediaController.MediaPlayerControl
    {
        @Override public void start() 								{ mMediaPlayer.start(); }
        @Override public void pause() 								{ mMediaPlayer.pause(); }
        @Override public int getDuration() 							{ return mMediaPlayer.getDuration(); }
        @Override public int getCurrentPosition() 					{ return mMediaPlayer.getCurrentPosition(); }
        @Override public void seekTo(int p) 						{ mMediaPlayer.seekTo(p); }
        @Override public boolean isPlaying() 						{ return mMediaPlayer.isPlaying(); }
        @Override public int getBufferPercentage() 					{ return mBufferPercentage; }
        /**
         * Backward seeking is offered only when playback is past the start, and forward seeking
         * only when it is before the end.
         */
        @Override public boolean canSeekBackward() 					{ return mMediaPlayer.getCurrentPosition() > 0; }
        @Override public boolean canSeekForward() 					{ return mMediaPlayer.getCurrentPosition() < mMediaPlayer.getDuration(); }
        @Override public boolean canPause() 						{ return true; }

        @Override
        public int getAudioSessionId()
        {
            return mMediaPlayer != null ? mMediaPlayer.getAudioSessionId() : 0;
        }
    };

    /**
     * Surface events drive playback. Each call wraps the SurfaceTexture in a new Surface and hands
     * it to prepareAndStartVideoPlayer, which either creates the player or rebinds the existing
     * one.
     */
    private final class TBSurfaceTextureListener implements TextureView.SurfaceTextureListener
    {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            Logging.log(TAG, "onSurfaceTextureAvailable(surface, " + width + ", " + height + ")");
            prepareAndStartVideoPlayer(new Surface(surface));
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            Logging.log(TAG, "onSurfaceTextureSizeChanged");
            // Skipped while the activity is paused; onResume restarts the player itself.
            if (!activityPaused) prepareAndStartVideoPlayer(new Surface(surface));
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            Logging.log(TAG, "onSurfaceTextureDestroyed");
            // Returning true lets the TextureView release the SurfaceTexture.
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {
            // No op
        }

        private int updateCount = 0;
    };

    /**
     * Only adds logging of key events. The back key still goes through MediaController's own
     * handling.
     */
    private class TBMediaController extends MediaController
    {
        public TBMediaController(Context context)
        {
            super(context);
        }

        @Override
        public boolean dispatchKeyEvent(KeyEvent event) {
            Logging.log(TAG, "MediaController.dispatchKeyEvent. Event action: " + event.getAction());
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK)
            {
                Logging.log(TAG, "MediaController received back button event.");
            }

            return super.dispatchKeyEvent(event);
        }
    }

    /**
     * Resolves fileName to a copy in the app's files directory. An existing copy is reused;
     * otherwise the file is copied from assets, then from the expansion file. For example,
     * "intro.mp4" becomes filesDir/intro.mp4. Returns the absolute path, or null when neither
     * source produced the file.
     */
    private String getFilePathFromAssets(String fileName)
    {
        String internalVideoPath = mContext.getFilesDir().getAbsolutePath() + "/" + fileName;
        File file = new File(internalVideoPath);

        if (file.exists())
        {
            Logging.log(TAG, "File already existed in internal storage. No need to copy it, just play it.");
        }
        else
        {
            Logging.log(TAG, "Trying to copy file from assets to internal storage.");
            // Copy errors are logged inside the helper, so success is judged only by whether the
            // file now exists.
            copyFileFromAssets(internalVideoPath, fileName);

            file = new File(internalVideoPath);
            if (file.exists())
            {
                Logging.log(TAG, "File copied to internal storage. Returning " + file.getAbsolutePath() + " for playing the file.");
            }
            else
            {
                Logging.log(TAG, "Trying to copy file from expansion file to internal storage.");
                copyFileFromExpansionFile(internalVideoPath, fileName);

                file = new File(internalVideoPath);
                if (file.exists())
                {
                    return file.getAbsolutePath();
                }
                else
                {
                    Logging.log(TAG, "Failed to find video file.");
                    return null;
                }
            }
        }

        return file.getAbsolutePath();
    }

    /**
     * Exceptions from opening or copying are logged and swallowed. The caller checks for the
     * file's existence instead.
     */
    private void copyFileFromAssets(String internalVideoPath, String fileName)
    {
        InputStream movieAssetStream = null;
        try
        {
            movieAssetStream = mContext.getAssets().open(fileName);
            copyVideo(movieAssetStream, internalVideoPath);
        }
        catch (Exception e)
        {
            Logging.logError(TAG, "Exception while copying video file from assets.", e);
        }
        finally
        {
            if (movieAssetStream != null)
            {
                try
                {
                    movieAssetStream.close();
                }
                catch (Exception e)
                {
                }
            }
        }
    }

    /**
     * Uses the app's version code as the main expansion version and 0 for the patch. Inside the
     * zip, the movie is expected under "assets/" followed by fileName.
     */
    private void copyFileFromExpansionFile(String internalVideoPath, String fileName)
    {
        int expansionVersion = getVersionCode();
        ZipResourceFile expansionFile = null;
        InputStream movieAssetStream = null;

        try
        {
            expansionFile = APKExpansionSupport.getAPKExpansionZipFile(mContext, expansionVersion, 0);
        }
        catch (IOException ioe)
        {
            Logging.logError(TAG, "Exception while trying to get the expansion file.", ioe);
        }

        if (expansionFile != null)
        {
            try
            {
                movieAssetStream = expansionFile.getInputStream("assets/" + fileName);
                copyVideo(movieAssetStream, internalVideoPath);
            }
            catch (IOException ioe)
            {
                Logging.logError(TAG, "Exception while trying to read " + fileName + " from expansion file.", ioe);
            }
            finally
            {
                if (movieAssetStream != null)
                {
                    try
                    {
                        movieAssetStream.close();
                    }
                    catch (Exception e)
                    {
                    }
                }
            }
        }
    }

    /**
     * Closes the input stream as well, so callers closing it again is harmless. Returns true only
     * when the whole stream was written and flushed; a failed copy deletes its partial file.
     */
    private Boolean copyVideo(InputStream movieAssetStream, String internalVideoPath)
    {
        BufferedOutputStream videoOutputStream = null;
        Boolean success = false;
        try
        {
            videoOutputStream = new BufferedOutputStream(new FileOutputStream(new File(internalVideoPath)));
            Logging.log(TAG, "Created fileoutputstream for video.");

            // Copies in 1 KB chunks. Each write uses only readBytes, so the final short chunk is
            // not padded; the loop ends when read returns -1.
            byte data[] = new byte[1024];
            int readBytes = 0;
            while ((readBytes = movieAssetStream.read(data)) != -1)
            {
                videoOutputStream.write(data, 0, readBytes);
            }

            videoOutputStream.flush();
            success = true;
        }
        catch (IOException readWriteExc)
        {
            Logging.log(TAG, "An exception occurred while copying file. " + readWriteExc.getMessage());
            // The partial file is deleted so that the exists() checks in getFilePathFromAssets do
            // not take a truncated copy as complete.
            new File(internalVideoPath).delete();
        }
        finally
        {
            if (movieAssetStream != null)
            {
                try
                {
                    movieAssetStream.close();
                }
                catch (Exception e)
                {
                    // Ignore
                }
            }

            if (videoOutputStream != null)
            {
                try
                {
                    videoOutputStream.close();
                }
                catch (Exception e)
                {
                }
            }
        }

        return success;
    }

    /**
     * Returns 0 when the package info cannot be read; the value is used as the expansion main
     * version.
     */
    private int getVersionCode()
    {
        int versionCode = 0;
        try
        {
            versionCode = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
        }
        catch (Exception e)
        {
            // Set 0 version code
        }

        return versionCode;
    }

    /**
     * Returning true marks the back press as consumed after closing the video.
     */
    @Override
    public boolean onBackButtonPressed()
    {
        Logging.log(TAG, "onBackButtonPressed() -> Received backbutton click from RenraTiaNativeActivity:");
        onFinished();
        return true;
    }

    /**
     * Forwards the new configuration to the TextureView and requests a relayout. The size computed
     * in onPrepared is not recomputed here.
     */
    @Subscribe
    public void onConfigurationChanged(Events.OnConfigurationChangedEvent confEvent) {
        Logging.log(TAG, "configurationChanged.");
        if(mSurface != null) {
            mSurface.dispatchConfigurationChanged(confEvent.getNewConfig());
            mSurface.requestLayout();
            mSurface.invalidate();
        }
    }

    /**
     * Delivered by EventBus. Only PAUSE, RESUME and DESTROY are handled; other values fall through
     * the switch.
     */
    @Subscribe
    public void onLifecycleEvent(Events.OnLifecycleEvent event)
    {
        switch (event.getEvent())
        {
            case PAUSE:
                onPause();
                break;
            case RESUME:
                onResume();
                break;
            case DESTROY:
                onDestroy();
                break;
        }
    }

    /**
     * Restarts only what onPause paused, seeking to the saved position first. activityPaused is
     * cleared on every resume, whether or not playback restarts.
     */
    private void onResume() {
        Logging.log(TAG, "onActivityResume()");

        if (shouldPlayAtResume) {
            shouldPlayAtResume = false;
            if (pausedPosition > 0) {
                mMediaPlayer.seekTo(pausedPosition);
                pausedPosition = -1;
            }
            mMediaPlayer.start();
        }

        activityPaused = false;
    }

    /**
     * Saves the position only while playing; for example, pausing at 12345 ms sets pausedPosition
     * to 12345 and shouldPlayAtResume to true. A paused video stays paused after resume.
     */
    public void onPause()
    {
        Logging.log(TAG, "onActivityPause()");
        activityPaused = true;

        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            shouldPlayAtResume = true;
            pausedPosition = mMediaPlayer.getCurrentPosition();
            mMediaPlayer.pause();
        }
    }
    /**
     * Destroying the activity closes the video, running the full teardown and the listener.
     */
    public void onDestroy()
    {
        Logging.log(TAG, "onActivityDestroy()");
        onFinished();
    }

    /**
     * Converts a 0..1 component to 0..255 by truncation; for example, 0.5 × 255 = 127.5 becomes
     * 127. Values outside 0..1 are not clamped.
     */
    private int colorFromFloat(float color) {
        return (int) (color * 255.0f);
    }
}
