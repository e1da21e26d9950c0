/*
 * Shows one short message bar, with an optional OK or fail icon, at the bottom of an activity, and
 * fades it out on its own. A single shared instance holds the showing flag, the current activity
 * and the current container, and toastMessage uses them to choose between two paths. If a toast is
 * already visible, it changes the text and icon and restarts the hide timer. Otherwise it inflates
 * a new container, adds it to the activity's root, and fades it in after the first layout. In both
 * cases outAnimator runs 2000 ms later on the main-looper handler to fade the toast out and remove
 * it.
 */
package com.renratia.view;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.renratia.Logging;
import com.renratia.R;
import com.renratia.utils.ViewUtil;

public class TocaToast {
    private static final String TAG = TocaToast.class.getSimpleName();

    /**
     * Creates the instance on the first call and returns that same object afterwards, so every
     * caller shares the showing state and the hide timer.
     */
    public static TocaToast getInstance() {
        if (_instance == null)
            _instance = new TocaToast();
        return _instance;
    }
    private static TocaToast _instance;

    public enum ToastIcon {
        OK,
        FAIL,
        NONE
    }

    /**
     * Set true only inside the first-layout listener and false as soon as fade-out starts.
     * Together with non-null _context and _container, it picks the update path over the create
     * path.
     */
    private boolean _isShowing = false;
    /**
     * Bound to the main looper, so the delayed outAnimator always runs on the UI thread.
     * removeCallbacksAndMessages(null) on it cancels every pending hide.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private Activity _context = null;
    private ViewGroup _container = null;

    private void setIcon(Activity context, ImageView contents, ToastIcon icon) {
        // Only OK maps to toast_ok, so FAIL and NONE both map to toast_fail. For NONE that
        // drawable is set on a view that is then GONE.
        int drawableRes = (icon == ToastIcon.OK) ? R.drawable.toast_ok : R.drawable.toast_fail;
        contents.setVisibility(icon == ToastIcon.NONE ? View.GONE : View.VISIBLE);
        // On Lollipop and later the drawable is loaded through the application context. Older
        // versions use the Resources lookup instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            contents.setImageDrawable(context.getApplicationContext().getDrawable(drawableRes));
        } else {
            contents.setImageDrawable(context.getResources().getDrawable(drawableRes));
        }
    }

    public void toastMessage(final Activity context, final String message, final ToastIcon icon, int duration) {
        // A toast counts as on screen only if it has finished laying out and has not begun fading
        // out. A call made during the 300 ms fade-out therefore builds a new container instead of
        // reusing the one that is fading.
        if (_isShowing && _context != null && _container != null) {
            //There is a toast, remove any callback.
            handler.removeCallbacksAndMessages(null);
            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((TextView) _container.findViewById(R.id.toca_toast_message)).setText(message);
                    setIcon(context,_container.findViewById(R.id.toca_toast_icon),icon);
                    Logging.log(TAG, "Will call Animate out in two seconds.");
                    // The hide timer is rescheduled because the pending one was cancelled above.
                    // Each update therefore keeps the toast up for a fresh 2000 ms from this
                    // point.
                    handler.postDelayed(outAnimator, 2000);
                }
            });
        }
        else {
            // Stored on the calling thread before the UI runnable runs, because the runnable reads
            // _context to find the root container.
            _context = context;
            //There is no toast window, create and animate in.
            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Logging.log(TAG, "Now on UI thread, will post toast message: " + message);
                    // Inflate a new ViewGroup to display the toast
                    _container = (ViewGroup)context.getLayoutInflater().inflate(R.layout.toca_toast, null, false);
                    ImageView iconContents = _container.findViewById(R.id.toca_toast_icon);
                    TextView messageContents = _container.findViewById(R.id.toca_toast_message);

                    // Check for icon visibility
                    switch (icon) {
                        case NONE:
                            iconContents.setVisibility(View.GONE);
                            break;
                        case OK:
                        case FAIL:
                            setIcon(context, iconContents, icon);
                            break;
                    }

                    Typeface font = Typeface.createFromAsset(context.getAssets(), "fonts/vag_rounded_bold.ttf");
                    messageContents.setTypeface(font);
                    messageContents.setText(message);

                    // Anchors the toast at the bottom centre of the root. The margins apply to the
                    // left, right and bottom edges only, with the top margin at 0.
                    FrameLayout.LayoutParams containerLayout = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
                    int margins = (int) context.getResources().getDimension(R.dimen.toast_margins);
                    containerLayout.setMargins(margins, 0, margins, margins);
                    _container.setLayoutParams(containerLayout);

                    _container.setVisibility(View.VISIBLE);
                    // Starts fully transparent so the fade-in can animate alpha from 0 to 1.
                    _container.setAlpha(0f);

                    // We need to add this view to the root ViewGroup otherwise it doesn't get drawn
                    ViewGroup rootContainer = ViewUtil.getRootContainer(_context);
                    rootContainer.addView(_container);
                    // Waits for the first layout pass so the view is measured before it becomes
                    // visible.
                    _container.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            // Called on every layout pass, so remove it after the first
                            _container.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                            _isShowing = true;
                            _container.animate().alpha(1f).setDuration(300).start();
                            Logging.log(TAG, "Will animate in TocaToast");
                            // The delay counts from here, not from the end of the 300 ms fade-in.
                            // The toast is therefore fully visible for about 1700 ms before
                            // fade-out starts.
                            handler.postDelayed(outAnimator, 2000);
                        }
                    });
                }
            });
        }
    }

    private Runnable outAnimator = new Runnable() {
        @Override
        public void run() {
            if (_context != null && _container != null) {
                _isShowing = false;
                // Keeps a reference to the container being hidden, in case a new toast replaces
                // _container while this one fades.
                final ViewGroup fading = _container;
                _container.animate().alpha(0f).setDuration(300).withEndAction(new Runnable() {
                    @Override
                    public void run() {

                        _context.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ((ViewGroup) fading.getParent()).removeView(fading);
                                // Clears the shared fields only when no newer toast took over
                                // during the fade. Otherwise the newer toast would lose its
                                // container and context.
                                if (_container == fading) {
                                    _container = null;
                                    _context = null;
                                }
                            }
                        });
                    }
                }).start();
            }
            else {
                Logging.log(TAG, "Cant perform out animation, context or container is null....");
            }
        }
    };
}
