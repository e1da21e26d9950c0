// Stand-in for Crosswalk's web renderer view org.xwalk.core.XWalkView (not served): an android.webkit
// WebView that hands its page events on to the XWalkUIClient and XWalkResourceClient set on it.
package org.xwalk.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class XWalkView extends WebView {
    private XWalkUIClient mUIClient;
    private XWalkResourceClient mResourceClient;

    public XWalkView(Context context, Activity activity) {
        super(context);
        getSettings().setJavaScriptEnabled(true);
        setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                return mResourceClient != null ? mResourceClient.shouldInterceptLoadRequest(XWalkView.this, url) : null;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return mResourceClient != null && mResourceClient.shouldOverrideUrlLoading(XWalkView.this, url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                if (mResourceClient != null) {
                    mResourceClient.onReceivedLoadError(XWalkView.this, errorCode, description, failingUrl);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (mUIClient != null) {
                    // Always FINISHED here, even after a load error; Crosswalk reports FAILED or
                    // CANCELLED for such loads.
                    mUIClient.onPageLoadStopped(XWalkView.this, url, XWalkUIClient.LoadStatus.FINISHED);
                }
            }
        });
    }

    /** Loads content with url as its base when content is given, else url itself. */
    public void load(String url, String content) {
        if (content == null || content.isEmpty()) {
            loadUrl(url);
        } else {
            loadDataWithBaseURL(url, content, "text/html", null, null);
        }
    }

    public void setUIClient(XWalkUIClient client) {
        mUIClient = client;
    }

    public void setResourceClient(XWalkResourceClient client) {
        mResourceClient = client;
    }

    public void onShow() {
        onResume();
    }

    public void onHide() {
        onPause();
    }

    public void onDestroy() {
        destroy();
    }

    /** Crosswalk passes results of file pickers a page opened; this stand-in opens none. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
