/*
 * Shows a web page full screen in a dialog fragment using a Crosswalk XWalkView, and reports back
 * to Unity through UnityMessenger. newInstance packs the tags and URL into the fragment arguments,
 * and onCreate reads them back. onCreateView builds the view, installs two inner clients and a
 * JavaScript close bridge, and arms the static close-on-pause flag. onStart loads the URL,
 * onResume and onPause resume or pause the view and save the URL, and onDestroy sends the
 * disappear callback. The two inner clients share webLoadError: the resource client sets it on an
 * error, and the UI client consumes it when the page stops and dismisses the dialog.
 */
package com.renratia.xwalk;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebResourceResponse;
import android.widget.FrameLayout;

import com.renratia.Logging;
import com.renratia.R;
import com.renratia.utils.UnityMessenger;
import com.renratia.view.TocaWebView;
import com.renratia.view.WebViewJavascriptInterface;

import org.chromium.base.CommandLine;
import org.xwalk.core.XWalkPreferences;
import org.xwalk.core.XWalkResourceClient;
import org.xwalk.core.XWalkUIClient;
import org.xwalk.core.XWalkView;

/**
 * Dialog fragment to show XWalkView
 */
public class WebViewDialogFragment extends DialogFragment {
    /**
     * The lookups in onPause and onPageLoadStopped find a fragment only if it was added under this
     * tag.
     */
    public static final String DIALOG_FRAGMENT_TAG = "WebViewDialogFragment";
    /**
     * The first entry sits where the program name goes. The remaining entries turn off the
     * pull-to-refresh effect, the overscroll edge glow and pinch zoom.
     */
    static final String[] INIT_SWITCHES = {
        "Xwalk",
        "--disable-pull-to-refresh-effect",
        "--disable-overscroll-edge-effect",
        "--disable-pinch"
    };
    public static final String TAG = "WebViewDialogFragment";
    /**
     * The same key is used for the saved-state bundle and for the shared preferences entry.
     */
    public static final String savedUrlKey = "savedUrl";

    private static final String ARGS_URL = "url";
    private static final String ARGS_TAGS = "tags";

    /**
     * Read by onDestroy for the disappear callback and by shouldOverrideUrlLoading for the
     * forwarding choice.
     */
    private UnityWebViewTags tags;

    /**
     * Being static, the flag is shared by every instance. In this class it only ever changes from
     * false to true, in onCreateView.
     */
    public static boolean ShouldCloseWebViewOnPause = false;

    private String url;
    private XWalkView webView;

    /**
     * Storing the values as arguments lets them survive when the framework recreates the fragment.
     * putSerializable requires the tags to be Serializable.
     */
    public static WebViewDialogFragment newInstance(UnityWebViewTags tags, String url) {
        WebViewDialogFragment fragment = new WebViewDialogFragment();

        Bundle args = new Bundle();
        args.putSerializable(ARGS_TAGS, tags);
        args.putString(ARGS_URL, url);
        fragment.setArguments(args);

        return fragment;
    }

    public WebViewDialogFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Without arguments, url and tags stay null, and onStart then passes null to load.
        if(getArguments() == null) {
            Logging.log(TAG, "onCreate() -> getArguments returns null in WebViewDialogFragment.onCreate");
        }
        else
        {
            Logging.log(TAG, "onCreate() -> URL: " + getArguments().getString(ARGS_URL));
            url = getArguments().getString(ARGS_URL);
            tags = (UnityWebViewTags) getArguments().getSerializable(ARGS_TAGS);
        }
        // The style must be set before onCreateDialog builds the dialog.
        setStyle(STYLE_NORMAL, R.style.RenraTiaTheme_Dialog_Fullscreen);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Logging.log(TAG, "onCreateDialog() -> url: " + (url != null ? url : "null"));

        Dialog d = super.onCreateDialog(savedInstanceState);

        // The no-title feature has to be requested before the dialog gets its content.
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // onStart sets the same full-screen layout again once the dialog is showing.
        d.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        return d;
    }
    
    @Override
    public void onDestroy() {
        Logging.log(TAG, "onDestroy()");
        super.onDestroy();

        // Sends the callback name held by tags to the Unity controller object with an empty
        // payload.
        UnityMessenger.sendMessage(UnityMessenger.GO_CONTROLLER, tags.getCallbackDidDisappear(), "");
        
        // webView is still null if onCreateView never ran.
        if(webView != null)
        {
            webView.onDestroy();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        Dialog d = getDialog();
        if (d != null)
        {
            d.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
        }

        Logging.log(TAG, "onStart() -> WebView is: " + (webView == null ? "null" : "exists") + ". Loading url: " + (url != null ? url : "null"));

        // Every start reloads the original url, so returning to the app reopens that page rather
        // than the page the user navigated to.
        if(webView != null)
        {
            webView.load(url, null);
        }
    }

    @Override
    public void onResume() {
        Logging.log(TAG, "onResume()");
        super.onResume();

        if(webView != null)
        {
            webView.resumeTimers();

            webView.onShow();
        }
    }

    @Override
    public void onPause() {
        Logging.log(TAG, "onPause()");
        super.onPause();

        // The url is written to preferences on every pause, whether or not the view exists.
        if(url != null) {
            SaveUrlIntoSharedPrefs();
        }

        if(webView != null)
        {
            webView.pauseTimers();

            webView.onHide();

            // The flag is set as soon as a view is created, so in practice any later pause
            // dismisses the fragment registered under the tag.
            if(ShouldCloseWebViewOnPause)
            {
                Fragment webViewFragment = getFragmentManager().findFragmentByTag(DIALOG_FRAGMENT_TAG);
                if(webViewFragment != null)
                {
                    ((WebViewDialogFragment)webViewFragment).dismiss();
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        Logging.log(TAG, "onCreateView()");

        // The switches must be in place before the first XWalkView is built, and CommandLine is
        // initialised only once per process.
        if (!CommandLine.isInitialized())
        {
            CommandLine.init(INIT_SWITCHES);
        }

        FrameLayout layout = new FrameLayout(getActivity());

        // The activity is passed twice, once as the context and once as the activity.
        webView = new XWalkView(getActivity(), getActivity());
        layout.addView(webView);
        webView.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        webView.setX(0);
        webView.setY(0);

        // Clearing the cache, disk files included, each time the view is built makes every opening
        // fetch the page fresh.
        webView.clearCache(true);

        webView.setUIClient(new SBXWalkUIClient(webView));
        webView.setResourceClient(new SBXWalkResourceClient(webView));

        ShouldCloseWebViewOnPause = true;

        // Turns on remote debugging globally, but only while debug logging is enabled.
        if(Logging.isDebuggingEnabled())
        {
            XWalkPreferences.setValue(XWalkPreferences.REMOTE_DEBUGGING, true);
        }

        // Page scripts can call the interface registered under INTERFACE_NAME, and its close event
        // dismisses this dialog.
        webView.addJavascriptInterface(new WebViewJavascriptInterface( new TocaWebView.OnJavascriptEventListener() {
            @Override
            public void onJavascriptCloseEvent() {
                WebViewDialogFragment.this.dismiss();
            }
        }), WebViewJavascriptInterface.INTERFACE_NAME);

        return layout;
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // onCreate never reads this entry back; the url always comes from the arguments.
        if(url != null) {
            outState.putString(savedUrlKey, url);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (webView != null) {
            webView.onActivityResult(requestCode, resultCode, intent);
        }
        else
        {
            // A result that arrives before the view exists is logged and dropped.
            Logging.logError(TAG, "webView is null");
        }
    }

    /**
     * commit writes synchronously. The preferences file is named after the package, so the saved
     * value persists after the dialog closes.
     */
    public void SaveUrlIntoSharedPrefs()
    {
        if(url != null)
        {
            Activity activity = getActivity();
            if(activity != null)
            {
                SharedPreferences.Editor store = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE).edit();
                store.putString(savedUrlKey, url);

                store.commit();
            }
        }
    }

    /**
     * Set by onReceivedLoadError and cleared in onPageLoadStopped once it has triggered a close.
     */
    public boolean webLoadError;

    private class SBXWalkUIClient extends XWalkUIClient {

        public SBXWalkUIClient(XWalkView view) {
            super(view);
        }
        @Override
        public void onPageLoadStopped(XWalkView view, String url, LoadStatus status) {
            super.onPageLoadStopped(view, url, status);
            // Any resource error during a load closes the dialog, even when the final status is
            // FINISHED.
            if (status == LoadStatus.FAILED || webLoadError) {
                webLoadError = false;
                //Close webview in case of error.
                Logging.logError(TAG, "Could not load web page.");

                Fragment webViewFragment = getFragmentManager().findFragmentByTag(DIALOG_FRAGMENT_TAG);

                if (webViewFragment != null) {
                    ((WebViewDialogFragment) webViewFragment).dismiss();
                    // Runs the dismissal at once instead of leaving it queued.
                    getFragmentManager().executePendingTransactions();
                } else {
                    Logging.logError(TAG, "WebViewDialogFragment is null.");
                }
            }
            else if (status == LoadStatus.CANCELLED) {
                Logging.log(TAG, "The page load was cancelled.");
            }
            else if (status == LoadStatus.FINISHED) {
                Logging.log(TAG, "The page load was finished.");
            }
        }
    }

    private class SBXWalkResourceClient extends XWalkResourceClient {

        public SBXWalkResourceClient(XWalkView view) {
            super(view);
        }

        @Override
        public WebResourceResponse shouldInterceptLoadRequest(XWalkView view, String url) {
            Logging.log(TAG, "shouldInterceptLoadRequest(view, " + url + ")");
            return super.shouldInterceptLoadRequest(view, url);
        }

        public boolean shouldOverrideUrlLoading(XWalkView view, String url) {
            Logging.log(TAG, "shouldOverrideUrlLoading for " + url + ". tags.shouldForwardInternalHrfs() -> " + tags.shouldForwardNonHttpLinks());
            if (tags.shouldForwardNonHttpLinks()) {
                // forward non-http links to Unity and close the dialog
                if ((url == null || !url.toLowerCase().startsWith("http"))) {
                    UnityMessenger.sendMessage(UnityMessenger.GO_CONTROLLER, UnityMessenger.CONTROLLER_ON_WEB_VIEW_CUSTOM_LINK, url);
                    WebViewDialogFragment.this.dismiss();
                    return true;
                }
            }
            // False for every url not forwarded to Unity, so the view goes on loading it.
            return false;
        }

        @Override
        public void onReceivedLoadError(XWalkView view, int errorCode, String description, String failingUrl) {
            Logging.logError(TAG, "Could not load web page resources.");
            Logging.logError(TAG,  "{ " +
                    "ErrorCode: " + errorCode +
                    ", Description: " + description +
                    ", FailingUrl: " + failingUrl +
                    " }");
            super.onReceivedLoadError(view, errorCode, description, failingUrl);
            // The flag is set after the error is logged. It only takes effect when the page load
            // stops.
            webLoadError = true;
        }
    }
}
