/*
 * Shows a web page in a dialog fragment on the Unity activity and reports its appearance and
 * disappearance to Unity through the callback names held in UnityWebViewTags. display() goes
 * straight to _display() except on the Nextbook platform, where it first shows a confirm dialog
 * and registers on the EventBus so that a pause can dismiss that dialog. _display() returns early
 * if a fragment with the dialog tag already exists. Otherwise it appends query params, sends the
 * appear message, dismisses the previous runnable's fragment and posts a new DisplayRunnable to
 * the UI thread. close() sends the disappear message, unregisters from the EventBus and dismisses
 * the current fragment.
 */
package com.renratia.xwalk;

import android.content.DialogInterface;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

import com.renratia.Logging;
import com.renratia.R;
import com.renratia.TocaConfiguration;
import com.renratia.events.Events;
import com.renratia.events.PausableDialog;
import com.renratia.utils.UnityMessenger;
import com.renratia.view.WebViewJavascriptInterface;
import com.unity3d.player.UnityPlayer;

import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Handles the webview object and communication with Unity.
 */
public class WebView {

    /**
     * The fragment is created only when run() executes on the UI thread, so _fragment stays null
     * until then.
     */
    private class DisplayRunnable implements Runnable {
        private String _url;
        private WebViewDialogFragment _fragment;
        private UnityWebViewTags _tags;

        private DisplayRunnable(String url, UnityWebViewTags tags) {
            _url = url;
            _tags = tags;
        }

        @Override
        public void run() {
            Logging.log("WebView.DisplayRunnable", "run()");
            _fragment = WebViewDialogFragment.newInstance(_tags, _url);
            _fragment.show(UnityPlayer.currentActivity.getFragmentManager(), WebViewDialogFragment.DIALOG_FRAGMENT_TAG);
        }

        public void dismiss() {
            // If dismiss() is called before run() has executed, there is no fragment yet and
            // nothing is dismissed.
            if (_fragment != null) _fragment.dismiss();
        }
    }

    private static final String TAG = WebView.class.getSimpleName();
    private DisplayRunnable runnable;
    /**
     * True only when the constructor string, trimmed and lowercased, is "true"; for example " TRUE
     * " gives true.
     */
    private boolean shouldAppendHomeButtonParam;
    /**
     * Non-null only while the Nextbook prompt is pending; cleanDialog() resets it.
     */
    private PausableDialog dialog = null;
    private UnityWebViewTags tags;

    /**
     * @param shouldAppendHomeButtonParam Determines if the query param showHomeButton = true should be added to the initial url. DEPRECATED.
     * @deprecated Instead, use javascript methods to communicate if home button is available.
     */
    @Deprecated
    public WebView(String callbackGameObject, String callbackDidAppear, String callbackDidDisappear, String shouldAppendHomeButtonParam) {
        // Passes "false", so this constructor never turns on forwarding of non-http links.
        this(callbackGameObject, callbackDidAppear, callbackDidDisappear, shouldAppendHomeButtonParam, "false");
    }

    public WebView(String callbackGameObject, String callbackDidAppear, String callbackDidDisappear, String shouldAppendHomeButtonParam, String forwardNonHttpLinks) {
        // Unlike the home-button flag, this needs an exact, case-sensitive "true" with no
        // trimming, so "True" gives false.
        tags = new UnityWebViewTags(callbackGameObject, callbackDidAppear, callbackDidDisappear, (forwardNonHttpLinks != null && forwardNonHttpLinks.equals("true")));
        this.shouldAppendHomeButtonParam = shouldAppendHomeButtonParam != null && shouldAppendHomeButtonParam.trim().toLowerCase().equals("true");
    }

    public void dismiss() {
        if (runnable != null) {
            runnable.dismiss();
        }
    }

    // On pause, dismiss the pending prompt dialog and report it to Unity.
    @Subscribe
    public void onLifecycleEvents(Events.OnLifecycleEvent event) {
        // Only PAUSE is handled. The callback sent is the didDisappear name stored in the
        // PausableDialog when it was built.
        if (event.getEvent() == Events.Lifecycle.PAUSE) {
            Logging.log(TAG, "onLifecycleEvents");
            if (WebView.this.dialog != null) {
                Logging.log(TAG, "OnPauseEvent -> Will dismiss dialog.");
                WebView.this.dialog.getDialog().dismiss();
                UnityMessenger.sendMessage(WebViewJavascriptInterface.INTERFACE_NAME, WebView.this.dialog.getCallback(), "ok");
                // Unregistering here means a later pause does not report the same dialog again.
                WebView.this.cleanDialog();
            }
        }
    }

    /**
     * Clean the dialog.
     */
    private void cleanDialog() {
        dialog = null;
        // The guard lets this run when the object is already unregistered, for example when
        // close() follows a dialog button.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * @param url should be a well formed https url
     */
    public void display(final String url) {
        boolean isNextbook = TocaConfiguration.Platform.Nextbook == TocaConfiguration.platform;
        if (isNextbook) {
            final String message = (String) UnityPlayer.currentActivity.getText(R.string.nextbook_native_prompt_message);
            Logging.log(TAG, "Building for NextBook. Showing alert with message: " + message + "...");
            // Guarded because EventBus throws if the same subscriber registers twice, which would
            // happen on repeated display() calls.
            if (!EventBus.getDefault().isRegistered(this)) {
                Logging.log(TAG, "Registering for eventbus...");
                EventBus.getDefault().register(this);
            }
            UnityPlayer.currentActivity.runOnUiThread(
                    new Runnable () {
                        public void run() {
                            final AlertDialog.Builder builder = new AlertDialog.Builder(UnityPlayer.currentActivity, R.style.RenraTiaTheme_Dialog);
                            builder.setPositiveButton(R.string.nextbook_native_prompt_continue,
                                                      new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Drops the prompt and unregisters before showing the web
                                    // view, so a later pause does not send a disappear callback
                                    // for the shown page.
                                    WebView.this.cleanDialog();
                                    WebView.this._display(url);
                                }
                            });
                            builder.setNegativeButton(R.string.nextbook_native_prompt_cancel,
                                                      new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Cancel reports the view as gone with "ok" even though no
                                    // fragment was ever shown.
                                    UnityMessenger.sendMessage(WebViewJavascriptInterface.INTERFACE_NAME, tags.getCallbackDidDisappear(), "ok");
                                    WebView.this.cleanDialog();
                                }
                            });
                            builder.setMessage(R.string.nextbook_native_prompt_message)
                                   .setTitle(null);
                            // Stores the dialog with the disappear callback so that
                            // onLifecycleEvents can dismiss it and notify Unity.
                            dialog = new PausableDialog(builder.create(), tags.getCallbackDidDisappear());
                            dialog.getDialog().show();
                        }
                    });
        } else {
            _display(url);
        }
    }

    public void _display(String url) {
        // Skips the display if a fragment is already showing; in that case no appear message is
        // sent and the url is not modified.
        if (UnityPlayer.currentActivity.getFragmentManager()
                                        .findFragmentByTag(WebViewDialogFragment.DIALOG_FRAGMENT_TAG) != null) {
            Logging.log(TAG, String.format("display() -> WebView seems to be showing already. "
                                           + "Fragmentmanager.findfragmentbytag status: %s. Url: %s",
                                           UnityPlayer.currentActivity.getFragmentManager().findFragmentByTag(WebViewDialogFragment.DIALOG_FRAGMENT_TAG) == null,
                                           url));
            return;
        }
        Logging.log(TAG, "display(" + url + ")");
        // The lang param is always requested. showHomeButton is added only if the constructor flag
        // was set.
        url = appendParams(url, true, shouldAppendHomeButtonParam);
        // Sent before the fragment exists, because the runnable runs later on the UI thread.
        UnityMessenger.sendMessage(WebViewJavascriptInterface.INTERFACE_NAME, tags.getCallbackDidAppear(), "appear");
        // Dismisses any fragment left by the previous runnable before it is replaced.
        if (runnable != null) {
            runnable.dismiss();
        }
        runnable = new DisplayRunnable(url, tags);
        UnityPlayer.currentActivity.runOnUiThread(runnable);
    }

    /**
     * @param url url to optionally append params lang, showHomeButton
     * @param appendLang if lang param should be appended
     * @param appendHomeButton if showHomeButton param should be appended
     * @return the updated url with the new params
     */
    private String appendParams(String url, boolean appendLang, boolean appendHomeButton) {
        if (appendLang || appendHomeButton) {
            try {
                Uri u = Uri.parse(url);
                if(appendHomeButton && u.getQueryParameter("showHomeButton") == null) {
                    u = u.buildUpon().appendQueryParameter("showHomeButton", "true").build();
                }
                if(appendLang && u.getQueryParameter("lang") == null) {
                    // Built from the default locale as language-country, for example "en-US". An
                    // empty country leaves a trailing "-".
                    u = u.buildUpon().appendQueryParameter("lang", String.format("%s-%s", Locale.getDefault().getLanguage(), Locale.getDefault().getCountry())).build();
                }
                // Reached only if both parse steps succeed. Any exception leaves the url as it was
                // passed in.
                url = u.toString();
            } catch(Exception ignore) {
                // if something goes wrong, just keep the original url
            }
        }
        return url;
    }

    public void close() {
        Logging.log(TAG, "WebView.close(). ");
        // Sends "disappear", whereas the Nextbook prompt paths send "ok" to the same callback.
        UnityMessenger.sendMessage(WebViewJavascriptInterface.INTERFACE_NAME, tags.getCallbackDidDisappear(), "disappear");
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        // Dismisses only the fragment created by the latest runnable.
        dismiss();
    }

    public UnityWebViewTags getTags () {
        return tags;
    }
}
