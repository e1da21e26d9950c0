/*
 * Shows a web page as a full-screen overlay inside the activity and keeps Unity paused while the
 * overlay is open. show first runs an optional connection check; if that fails it shows a fail
 * toast, sends Unity the props' disappear callback, and returns. After that it registers for
 * EventBus and the activity's back button, posts a pause event, and then, on the UI thread,
 * inflates and configures the WebView, attaches the JavaScript bridge and the page client, and
 * loads the URL with extra query parameters added. Several events close the overlay: the native
 * close button, a JavaScript close call, the back button, a forwarded non-http link, a load error
 * on the main URL, or a DESTROY lifecycle event. All of them call destroy, which undoes the
 * registrations, removes the views on the UI thread, posts a resume event and tells the listener.
 */
package com.renratia.view;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import com.renratia.Logging;
import com.renratia.R;
import com.renratia.activity.RenraTiaGameActivity;
import com.renratia.events.Events;
import com.renratia.utils.UnityMessenger;
import com.renratia.utils.ViewUtil;

import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * The TocaWebView represents a modal window that contains a webview in full screen.
 * Dismissal is performed using the back button, and will resume Unity.
 */
public class TocaWebView implements RenraTiaGameActivity.BackButtonListener {
    private static final String TAG = TocaWebView.class.getSimpleName();

    /**
     * Called at the end of every destroy call, on whatever thread called destroy.
     */
    public interface TocaWebViewListener {
        void onWebViewClose();
    }

    /**
     * Passed to WebViewJavascriptInterface; here its close event calls destroy.
     */
    public interface OnJavascriptEventListener {
        void onJavascriptCloseEvent();
    }

    private Activity mContext;
    private TocaWebViewListener listener;
    private TocaWebViewProperties mProps;
    private WebView mWebView;
    private ViewGroup mWebViewRootContainer;
    private View mSurfaceCurtain;
    private ImageButton mCloseButton;
    private boolean finished = false;
    private boolean activityPaused = false;

    /**
     * Reads mProps, so it must run only after show has stored the props. It runs before the
     * EventBus registration and before Unity is paused, so there is nothing to undo; it only tells
     * Unity, with "ok", that the view is gone.
     */
    private void toastFailAndAbort(Activity context, String messageToToast) {
        TocaToast.getInstance().toastMessage(context, messageToToast, TocaToast.ToastIcon.FAIL, 0);
        // And notify Unity that the view disappeared
        UnityMessenger.sendMessage(UnityMessenger.GO_CONTROLLER, mProps.callbackDidDisappear, "ok");
    }

    /**
     * Show this WebView in fullscreen
     */
    public void show(final Activity context, final TocaWebViewProperties props, final ViewGroup root) {
        Logging.log(TAG, "TocaWebView.show");
        // The context and props are stored before the pre-check because toastFailAndAbort and
        // destroy read them.
        mContext = context;
        mProps = props;

        // Check internet connection and server only when pre-server checking is active
        if (mProps.precheckServer) {
            // Check internet connection
            if (!hasConnection(context)) {
                // Returning here skips the EventBus registration, the back-button hook and the
                // pause event. A failed check therefore leaves Unity running with no overlay.
                toastFailAndAbort(context, context.getString(R.string.no_internet_connection));
                return;
            }

            // Ping server
            if (!pingServer(props.url)) {
                toastFailAndAbort(context, context.getString(R.string.web_cant_load_url));
                return;
            }
        }

        // Register self as subscriber
        EventBus.getDefault().register(this);

        // Register backbuttonlistener
        if (context instanceof RenraTiaGameActivity) {
            ((RenraTiaGameActivity)context).setBackButtonListener(this);
        }

        // Pause unity
        pauseUnity();

        // Webview layout is placed in the activity
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // With a non-null root, inflate attaches the layout to root and returns root
                // itself, so the overlay container is root. With a null root, it is the inflated
                // layout's top view. It is then added to the activity's root below, and addView
                // rejects a view that already has a parent.
                mWebViewRootContainer = (ViewGroup) LayoutInflater.from(mContext).inflate(R.layout.tocawebview_layout, root);
                mSurfaceCurtain = mWebViewRootContainer.findViewById(R.id.tocawebview_surface_curtain);
                mCloseButton = mWebViewRootContainer.findViewById(R.id.tocawebview_close);
                // When the native button is hidden, the page can close the overlay only through
                // the JavaScript bridge, the back button or a forwarded link.
                if (mProps.nativeCloseButton) {
                     mCloseButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            destroy();
                        }
                    });
                } else {
                    mCloseButton.setVisibility(View.GONE);
                }

                // Enable webview debugging if trace messages enabled
                if (Logging.isDebuggingEnabled()) {
                    // The debugging switch is static and affects every WebView in the process, not
                    // only this one. It exists from KitKat on.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        Logging.log(TAG, "Enabling debugging");
                        WebView.setWebContentsDebuggingEnabled(true);
                    }
                }

                mWebView = mWebViewRootContainer.findViewById(R.id.tocawebview_webview);
                // Passing true also clears cached files on disk, so each show fetches the page
                // fresh.
                mWebView.clearCache(true);
                mWebView.getSettings().setDatabaseEnabled(true);
                mWebView.getSettings().setDomStorageEnabled(true);
                mWebView.getSettings().setJavaScriptEnabled(true);
                mWebView.getSettings().setSupportMultipleWindows(false);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    Logging.log(TAG, "Blocking mixed content for WebView");
                    // MIXED_CONTENT_NEVER_ALLOW blocks http sub-resources on an https page.
                    mWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
                    mWebView.getSettings().setAllowContentAccess(true);
                }

                // link the java interface to javascript
                mWebView.addJavascriptInterface(
                        new WebViewJavascriptInterface(new OnJavascriptEventListener() {
                            @Override
                            public void onJavascriptCloseEvent() {
                                Logging.log(TAG, "onjavascriptCloseEvent()");
                                destroy();
                            }
                        }),
                        WebViewJavascriptInterface.INTERFACE_NAME);

                // Listen to loading progress
                mWebView.setWebViewClient(new TocaWebViewClient(appendParams(mProps.url, true, mProps.appendHomeButtonParam)));
                mWebView.setWebChromeClient(new WebChromeClient());

                // Hook the web view to front and request loading of URL
                ViewUtil.getRootContainer(mContext).addView(mWebViewRootContainer);
                // appendParams returns the same string for the page client and for this load. The
                // client's exact-match test therefore recognises errors on this main URL and
                // ignores errors on other resources.
                mWebView.loadUrl(appendParams(mProps.url, true, mProps.appendHomeButtonParam));

                if(Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP){
                    // Third-party cookies are enabled per WebView and only from Lollipop on.
                    // setAcceptCookie below applies to the app-wide CookieManager.
                    android.webkit.CookieManager.getInstance().setAcceptThirdPartyCookies(mWebView,true);
                }
                android.webkit.CookieManager.getInstance().setAcceptCookie(true);
            }
        });

        // runOnUiThread runs the block at once only when called on the UI thread. From any other
        // thread, this line can log before the container has been added.
        Logging.log(TAG, "WebView root container added.");
    }

    /**
     * Returns false when the network-state permission is missing as well as when no network is
     * active. Without that permission the pre-check always aborts.
     */
    private Boolean hasConnection(Context context) {
        if(context.checkCallingOrSelfPermission(android.Manifest.permission.ACCESS_NETWORK_STATE) == PackageManager.PERMISSION_GRANTED) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo ni = cm.getActiveNetworkInfo();
            if(ni != null && ni.isConnectedOrConnecting()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds showHomeButton=true and then lang (language-country of the default locale) only when
     * the URL lacks them, and keeps existing parameters. For example, a URL whose query is a=1,
     * under an English US locale, ends with a=1&showHomeButton=true&lang=en-US. An empty country
     * gives a value like "en-". Any parse exception returns the URL unchanged.
     */
    private String appendParams(String url, boolean appendLanguage, boolean appendHomeButton) {
        // No need to take action
        if (!appendLanguage && !appendHomeButton) {
            return url;
        }

        // Parse URL
        try {
            Uri productUrl = Uri.parse(url);

            // Append home button
            if (appendHomeButton) {
                String homeButton = productUrl.getQueryParameter("showHomeButton");
                if (homeButton == null) {
                    productUrl = productUrl.buildUpon().appendQueryParameter("showHomeButton", "true").build();
                }
            }

            // Append language
            if (appendLanguage) {
                String language = productUrl.getQueryParameter("lang");
                if (language == null) {
                    productUrl = productUrl.buildUpon().appendQueryParameter("lang", String.format("%s-%s", Locale.getDefault().getLanguage(), Locale.getDefault().getCountry())).build();
                }
            }

            return productUrl.toString();
        } catch (Exception ex) {
            return url;
        }
    }

    private boolean pingServer(final String url) {
        return true;
    }

    /**
     * Must be set before the overlay closes, or destroy finds no listener to notify.
     */
    public void setWebViewListener(TocaWebViewListener listener) {
        this.listener = listener;
    }

    /**
     * Can be reached from several paths, so it may run more than once. Fields are cleared and the
     * listener is told on the calling thread, and this can happen before the posted UI runnable
     * removes the view.
     */
    private void destroy() {
        Logging.log(TAG, "destroy() -> Resuming unity and killing webview");
        // make sure to remove the "onclick" properties
        if (mCloseButton != null) {
            mCloseButton.setOnClickListener(null);
        }

        // Unregister self from eventbus
        if (EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this);

        if (mContext != null) {
            // Remove back button from activity
            if (mContext instanceof RenraTiaGameActivity) {
                ((RenraTiaGameActivity) mContext).setBackButtonListener(null);
            }

            // View removal is posted to the UI thread. mContext is checked again inside because an
            // earlier destroy's runnable may already have cleared it.
            mContext.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mContext != null) {
                        Logging.log(TAG, "destroy() -> Removing view!");
                        ViewGroup rootContainer = ViewUtil.getRootContainer(mContext);
                        if (rootContainer != null) {
                            // Removes the container obtained in show, which is the root passed to
                            // show when that root was non-null.
                            rootContainer.removeView(mWebViewRootContainer);
                            rootContainer.requestLayout();
                        } else {
                            Logging.log(TAG, "Failed to get root container, can't remove root container.");
                        }
                        mWebViewRootContainer = null;
                        mContext = null;
                    }
                    // Posted even when mContext was already null inside the runnable, so each
                    // runnable that runs sends a resume event.
                    resumeUnity();
                }
            });
        }

        mWebView = null;
        mSurfaceCurtain = null;
        mCloseButton = null;
        finished = true;
        // And notify the listener

        if (listener != null) {
            listener.onWebViewClose();
        }
    }

    /**
     * Pausing and resuming are only events posted on the default EventBus; the subscribers act on
     * them.
     */
    private void pauseUnity() {
        EventBus.getDefault().post(new Events.PauseUnityEvent());
    }

    private void resumeUnity() {
        EventBus.getDefault().post(new Events.ResumeUnityEvent());
    }

    /**
     * originalUrl is the parameterised URL loaded in show. Errors on any other URL, such as
     * sub-resources, are only logged.
     */
    private class TocaWebViewClient extends WebViewClient {
        private String originalUrl;

        public TocaWebViewClient(String originalUrl) {
            this.originalUrl = originalUrl;
        }

        // API version 24 and up use this method instead, for older versions the old one is still called
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Logging.log(TAG, "shouldOverrideUrlLoading for " + request.getUrl().toString() + ". tags.shouldForwardInternalHrfs() -> " + mProps.forwardNonHttpLinks);
            // Any scheme whose text does not start with "http", ignoring case, is sent to Unity
            // and closes the overlay. Returning true stops the WebView from loading it. https
            // links pass through because they also start with "http".
            if (mProps.forwardNonHttpLinks && !request.getUrl().toString().toLowerCase().startsWith("http")) {
                // Send message to Unity
                UnityMessenger.sendMessage(UnityMessenger.GO_CONTROLLER, UnityMessenger.CONTROLLER_ON_WEB_VIEW_CUSTOM_LINK, request.getUrl().toString());
                destroy();
                return true;
            }
            return super.shouldOverrideUrlLoading(view, request);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Logging.log(TAG, "shouldOverrideUrlLoading for " + url + ". tags.shouldForwardInternalHrfs() -> " + mProps.forwardNonHttpLinks);
            // Same rule as the request-based overload. A null URL falls through to default
            // handling.
            if (mProps.forwardNonHttpLinks  && url != null && !url.toLowerCase().startsWith("http")) {
                // Send message to Unity
                UnityMessenger.sendMessage(UnityMessenger.GO_CONTROLLER, UnityMessenger.CONTROLLER_ON_WEB_VIEW_CUSTOM_LINK, url);
                destroy();
                return true;
            }
            return super.shouldOverrideUrlLoading(view, url);
        }

        // API version 23 and up use this method instead, for older versions the old one is still called
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Only these network-level codes can close the overlay, and only for the main URL.
            // Other codes go to the default handler.
            switch (error.getErrorCode()) {
                case ERROR_FILE_NOT_FOUND:
                case ERROR_BAD_URL:
                case ERROR_FAILED_SSL_HANDSHAKE:
                case ERROR_TIMEOUT:
                case ERROR_IO:
                case ERROR_CONNECT:
                case ERROR_HOST_LOOKUP:
                case ERROR_UNKNOWN:
                    // Only destroy for errors on the original URL
                    if (request.getUrl().toString().equals(originalUrl)) {
                        onWebViewError(String.format("Failed to load: %s, Error code: %s (%s)", request.getUrl().toString(), error.getDescription(), error.getErrorCode()));
                    }
                    else {
                        Logging.log(TAG, "onReceivedError for " + request.getUrl().toString() + " will be ignored (original: " + originalUrl + ")");
                    }
                    break;
                default:
                    super.onReceivedError(view, request, error);
                    break;
            }
        }

        // API version 22 and down use this method
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            switch (errorCode) {
                case ERROR_FILE_NOT_FOUND:
                case ERROR_BAD_URL:
                case ERROR_FAILED_SSL_HANDSHAKE:
                case ERROR_TIMEOUT:
                case ERROR_IO:
                case ERROR_CONNECT:
                case ERROR_HOST_LOOKUP:
                case ERROR_UNKNOWN:
                    // Only destroy for errors on the original URL
                    if (failingUrl.equals(originalUrl)) {
                        onWebViewError(String.format("Failed to load: %s, Error code: %s (%s)", failingUrl, description, errorCode));
                    }
                    else {
                        Logging.log(TAG, "onReceivedError for " + failingUrl + " will be ignored (original: " + originalUrl + ")");
                    }
                    break;
                default:
                    super.onReceivedError(view, errorCode, description, failingUrl);
                    break;
            }
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            // HTTP status errors are only logged and never close the overlay, so a server error
            // page stays on screen.
            Logging.log(TAG, String.format("onReceivedHttpError for url: %s, error: %s", request.getUrl().toString(), errorResponse.getStatusCode()));
            super.onReceivedHttpError(view, request, errorResponse);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            String errorEnum;

            // The constant is turned into readable text for the log line only; it does not change
            // how the error is handled.
            switch (error.getPrimaryError()) {
                case SslError.SSL_NOTYETVALID:
                    errorEnum = "SSL Not Yet Valid";
                    break;
                case SslError.SSL_EXPIRED:
                    errorEnum = "SSL Expired";
                    break;
                case SslError.SSL_IDMISMATCH:
                    errorEnum = "SSL ID Mismatch";
                    break;
                case SslError.SSL_UNTRUSTED:
                    errorEnum = "SSL Untrusted";
                    break;
                case SslError.SSL_DATE_INVALID:
                    errorEnum = "SSL Date Invalid";
                    break;
                case SslError.SSL_INVALID:
                    errorEnum = "SSL Invalid";
                    break;
                case SslError.SSL_MAX_ERROR:
                    errorEnum = "SSL Max Error";
                    break;
                default:
                    errorEnum = "Unknown SSL Error";
                    break;
            }
            Logging.log(TAG, String.format("onReceivedSslError for url: %s. Primary error: %s (%s). Cert issued by: %s, issued to: %s", error.getUrl(), errorEnum, error.getPrimaryError(), error.getCertificate().getIssuedBy().toString(), error.getCertificate().getIssuedTo().toString()));

            // The default WebViewClient cancels the request on an SSL error, so the certificate is
            // not accepted.
            super.onReceivedSslError(view, handler, error);
        }
    }

    /**
     * Toasts before destroy, because destroy's UI runnable later sets mContext to null.
     */
    private void onWebViewError(String message) {
        Logging.log(TAG, String.format("WebView received error: %s. Dismissing webview dialog.", message));
        if (mContext != null) {
            TocaToast.getInstance().toastMessage(mContext, mContext.getString(R.string.web_cant_load_url), TocaToast.ToastIcon.NONE, 1);
        }
        destroy();
    }

    @Override
    public boolean onBackButtonPressed() {
        Logging.log(TAG,"onBackButtonPressed() -> Received backbutton click from Activity. ENABLE IMMERSIVE GO!!!!");
        destroy();
        return true;
    }

    @Subscribe
    public void onLifecycleEvent(Events.OnLifecycleEvent event) {
        Logging.log(TAG, String.format("onLifecycleEvent(%s)", event.getEvent()));
        switch (event.getEvent()) {
            case PAUSE:
                // Keep track
                activityPaused = true;
                break;
            case RESUME:
                activityPaused = false;
                break;
            case DESTROY:
                destroy();
                break;
            default:
                break;
        }
    }
}
