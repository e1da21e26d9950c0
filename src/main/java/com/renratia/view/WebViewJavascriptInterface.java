package com.renratia.view;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.Base64;
import android.webkit.JavascriptInterface;

import com.renratia.Logging;
import com.renratia.plugin.AndroidDeviceInfo;
import com.renratia.plugin.Mixpanel;
import com.unity3d.player.UnityPlayer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Data sent to server format must be ok.
 * <p/>
 * <pre>
 * Valid: {
 *    "save_to_preferences": {
 * 	  "some_value ": 12
 *    }
 * }
 *
 * Invalid: 12
 * Invalid: {"12": "12"}
 * Invalid: None
 * </pre>
 */
public class WebViewJavascriptInterface implements Serializable {
    public static final String INTERFACE_NAME = "TocaGrowTool";

    public enum ActionType {
        actionTypeClose,
        actionTypeEvent,
        actionTypeLink,
        actionTypeStore,
        actionTypeVideo,
        actionTypePrefs,
        actionTypeOther,
        actionTypeInvalid
    }

    public enum Platform {
        Unknown,
        GooglePlay,
        Kindle,
        KindleFreeTime,
        Nabi,
        AmazonTeal
    }

    private static final String TAG = WebViewJavascriptInterface.class.getSimpleName();

    // Constants for parsing json in javascript bridge method
    private static final String webUrl = "web_url";
    private static final String kindleUrl = "kindle_url";
    private static final String googleplayUrl = "googleplay_url";
    private static final String growToolWebClientPreferencesKey = "growToolWebClientPreferences";
    /**
     * Changing this breaks deserialisation of instances serialised with the current value.
     */
    private static final long serialVersionUID = 465489766;
    private TocaWebView.OnJavascriptEventListener listener;
    private static final String itunesUrl = "itunes_url";

    public WebViewJavascriptInterface(TocaWebView.OnJavascriptEventListener listener) {
        this.listener = listener;
    }

    /**
     * @return Activity used to do various tasks.
     */
    public Context getActivity() {
        // Every Android call in this class goes through this activity, so it must be set before
        // any bridge method runs.
        return UnityPlayer.currentActivity;
    }

    /**
     * Get all persistent preferences associated with webclient
     *
     * @return json string of a dictionary of preferences saved onto app
     */
    public String getWebClientPreferences() {
        // Preferences live in a private file named after the app's package.
        SharedPreferences prefs = getActivity().getSharedPreferences(getActivity().getPackageName(), Context.MODE_PRIVATE);

        // Debugging code: prints every stored preference.
        Map<String, ?> allEntries = prefs.getAll();
        for (Map.Entry<String, ?> entry : allEntries.entrySet()) {
            System.out.println(entry.getKey() + "/" + entry.getValue());
        }
        // The value is stored as Base64 of the JSON text. With nothing stored, "" is returned as
        // is, not "{}", so callers must treat an empty string as no preferences.
        String prefsString = prefs.getString(growToolWebClientPreferencesKey, "");
        String preferenceJson;
        if (!prefsString.equalsIgnoreCase("")) {
            preferenceJson = new String(Base64.decode(prefsString, Base64.DEFAULT));
        } else {
            preferenceJson = prefsString;
        }
        return preferenceJson;
    }

    /**
     * Save successfully handled preferences after handle action is. Appends additional preferences to preference dictionary.
     *
     * @param json json format of preferences with preferences under key 'save_to_preferences'
     */
    public void saveWebClientPreferences(JSONObject json) {
        // isNull is true both when the key is absent and when it holds JSON null. In either case
        // nothing is written.
        if (!json.isNull("save_to_preferences")) {
            try {
                String currentPreferencesJson = getWebClientPreferences();
                // Stored keys go in first and the new ones second, so a key in both takes the new
                // value. The merge is one level deep: a nested object is replaced whole, never
                // merged. Example: stored {"a":1,"b":{"x":1}} plus new {"b":{"y":2}} gives
                // {"a":1,"b":{"y":2}}.
                ArrayList<JSONObject> mergingJSONData = new ArrayList<JSONObject>();
                if (!currentPreferencesJson.isEmpty()) {
                    mergingJSONData.add(new JSONObject(currentPreferencesJson));
                }
                // If "save_to_preferences" is not a JSON object (for example 12), or the stored
                // text is not one, a JSONException is logged and the stored preferences stay
                // unchanged.
                mergingJSONData.add(json.getJSONObject("save_to_preferences"));

                JSONObject mergeInto = new JSONObject();
                for (JSONObject myJSON : mergingJSONData) {
                    Iterator iterator = myJSON.keys();
                    while (iterator.hasNext()) {
                        String key = (String) iterator.next();
                        mergeInto.put(key, myJSON.get(key));
                    }
                }
                byte[] data = Base64.encode(mergeInto.toString().getBytes(), Base64.DEFAULT);
                String base64 = new String(data);

                SharedPreferences prefs = getActivity().getSharedPreferences(getActivity().getPackageName(), Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString(growToolWebClientPreferencesKey, base64);
                // commit writes synchronously, so a following getWebClientPreferences sees the
                // merged value.
                editor.commit();
            } catch (JSONException e) {
                Logging.logErrorWithException(TAG, "Invalid JSON format for server preferences. Expected type: json dictionary", e);
            }
        }
    }

    /**
     * {"event_name": <name>, "event_props": {json}, "web_url":"https://<mgt domain>"},
     * De-serialize data passed in. If there is event data to handle, handle event data per web code before
     * fragment is dismissed. Event data must be tracked before event data is deleted. Data should also be saved to user preferences.
     *
     * @param dataJson json data passed in. Expected to only contain a single method call as such from Unity: {"action":"closeAction"}
     */
    public void closeWebView(JSONObject dataJson) {
        Logging.logError(TAG, "closeWebView(" + (dataJson != null ? dataJson.toString() : "null") + ")");
        // Tracking and saving run before the listener is told to close, so the event is recorded
        // while the view still exists. A null listener means the call only tracks and saves.
        eventAction(dataJson);
        if (listener != null) {
            listener.onJavascriptCloseEvent();
        }
    }

    /**
     * {"action":"linkAction", "web_url" : <hyperlink> }
     *
     * @param dataJson json data passed in. Expected to only contain a single method call as such from Unity: {"action":"linkAction"}
     */
    public void urlExternalAction(JSONObject dataJson) {
        // Tracking runs before web_url is read, so a missing web_url still tracks and saves
        // preferences, then returns without opening anything.
        eventAction(dataJson);
        String hyperLink;
        try {
            hyperLink = dataJson.getString(webUrl);
        } catch (JSONException e) {
            hyperLink = "";
            Logging.logErrorWithException(TAG, "JSONException", e);
            return;
        }
        // A value starting with "com." in any case is treated as a package name and launched with
        // its original case. Anything else is opened as a URI.
        if (hyperLink.toLowerCase().startsWith("com.")) {
            PackageManager manager = getActivity().getPackageManager();
            Intent launchIntent = manager.getLaunchIntentForPackage(hyperLink);
            if (launchIntent != null) {
                getActivity().startActivity(launchIntent);
            } else {
                Logging.logError(TAG, "The package " + hyperLink + " cannot be launched.");
            }
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(hyperLink));
            getActivity().startActivity(intent);
        }
    }

    /**
     * <pre>
     * {
     * "action"    : "eventAction",
     * "analytics" : {
     *     "event_name" : "Tracked.EventName",
     *     "event_properties" : {
     *         "prperty1" : "value4"
     *     }
     * },
     * "save_to_preferences" : {...}
     * }
     * </pre>
     *
	 * @param dataJson json data passed in. Expected to only contain a single method call as such from Unity: {"action":"eventAction"}
     */
    public void eventAction(JSONObject dataJson) {
        // A missing or null "analytics" key only skips tracking. A JSONException or an empty event
        // name inside it stops tracking too, but preferences are still saved below, because that
        // catch covers only the analytics block.
        if (!dataJson.isNull("analytics")) {
            JSONObject analyticsJson;
            try {
                analyticsJson = dataJson.getJSONObject("analytics");
                String eventName = analyticsJson.getString("event_name");
                if (eventName != null && !eventName.isEmpty()) {
                    if (analyticsJson.isNull("event_properties")) {
                        Mixpanel.INSTANCE.trackEvent(analyticsJson.getString("event_name"));
                    } else {
                        JSONObject eventProperties = analyticsJson.getJSONObject("event_properties");
                        Mixpanel.INSTANCE.trackEventWithPropertiesJSONObject(eventName, eventProperties);
                    }
                } else {
                    Logging.logError(TAG, "Error in analytics. Json could not be parsed.");
                }
            } catch (JSONException e) {
                Logging.logErrorWithException(TAG, "JSONException", e);
            }
        } else {
            Logging.log(TAG, "No analytics data. Skip tracking.");
        }
        saveWebClientPreferences(dataJson);
    }

    /**
     * {"action":"videoAction", "web_url" : <https link> }
     *
     * @param dataJson json data passed in. Expected to only contain a single method call as such from Unity: {"action":"videoAction"}
     */
    public void videoAction(JSONObject dataJson) {
        eventAction(dataJson);
    }

    /**
     * {"action":"storeAction", "store_url" : <https link> }
     * {"store_url": { "itunes_url" : "", "googleplay_url" : "",  "kindle_url" : "" }, "action": "storeAction"}
     * use store check to know where to redirect to
     * use getPackageManager().Query intents(intent)
     *
     * @param dataJson json data passed in. Expected to contain a single method call as such from Unity: {"action":"storeAction"}
     */
    public void openStoreAction(JSONObject dataJson) {
        eventAction(dataJson);

        String expectedStore = AndroidDeviceInfo.getAppStoreName(getActivity());
        Logging.log(TAG, "Expected store: " + expectedStore);

        String storeUrl = "";
        try {
            // If store_url is missing, storeUrl stays "" and both intents below are built from an
            // empty Uri.
            storeUrl = dataJson.getString("store_url");
            Logging.log(TAG, "Store url: " + storeUrl);
        } catch (JSONException e) {
            Logging.logErrorWithException(TAG, "JSONException", e);
        }

        boolean foundStore = false;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(storeUrl));
        intent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_NEW_TASK);
        List<ResolveInfo> activities = UnityPlayer.currentActivity.getPackageManager().queryIntentActivities(intent, 0);
        for (ResolveInfo app : activities) {
            Logging.log(TAG, "Found applications: " + app.activityInfo.applicationInfo.packageName);
            // With no expected store, the first resolver in query order is used. Otherwise the
            // first package whose name starts with the expected store name wins.
            if (expectedStore == null) {
                intent.setComponent(new ComponentName(app.activityInfo.applicationInfo.packageName, app.activityInfo.name));
                foundStore = true;
                break;
            } else if (app.activityInfo.applicationInfo.packageName.startsWith(expectedStore)) {
                Logging.log(TAG, "Using: " + app.activityInfo.applicationInfo.packageName);
                intent.setComponent(new ComponentName(app.activityInfo.applicationInfo.packageName, app.activityInfo.name));
                foundStore = true;
                break;
            }
        }
        if (foundStore) {
            getActivity().startActivity(intent);
        } else {
            // No store app resolves it: open the store url as a plain link (already tracked above).
            getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(storeUrl)));
        }
    }

    /**
     * JavaScript implementation method
     *
     * @return "true"
     */
    @JavascriptInterface
    public String isNativeAvailable() {
        Logging.log(TAG, "JavascriptInterface.isNativeAvailable()");
        // Returns the string "true", not a boolean, so the JavaScript side receives a string.
        return "true";
    }

    /**
     * JavaScript implementation method
     */
    @JavascriptInterface
    public void homeButtonIsAvailable(String arg) {
        Logging.log(TAG, "JavascriptInterface.homeButtonIsAvailable(" + arg + ")");
    }

    /**
     * @return json dictionary of any persistent preferences saved.
     */
    @JavascriptInterface
    public String getPreferences() {
        Logging.log(TAG, "JavascriptInterface.getPreferences()");
        return getWebClientPreferences();
    }

    /**
     * @param json describes different env build stores
     * @return Platform type
     */
    public Platform determinePlatform(JSONObject json) {
        // Google Play wins when both keys are present. A key holding JSON null counts as absent.
        if (!json.isNull(googleplayUrl)) {
            return Platform.GooglePlay;
        } else if (!json.isNull(kindleUrl)) {
            return Platform.Kindle;
        } else {
            return Platform.Unknown;
        }
    }

    /**
     * @param platform one of the get platforms
     * @return the store package name. We use it to check if user has that in the order of intents.
     */
    public String getStorePackageName(Platform platform) {
        // AmazonTeal, Kindle and KindleFreeTime share one store package. Unknown and Nabi get "".
        switch (platform) {
            case GooglePlay:
                return "com.android.vending";
            case AmazonTeal:
            case Kindle:
            case KindleFreeTime:
                return "com.amazon.venezia";
            default:
                return "";
        }
    }

    /**
     * JavaScript implementation method.
     *
     * @param data json data passed in. Expected to only contain a single method call as such from Unity: {"action":"closeAction"}
     */
    @JavascriptInterface
    public void handleAction(String data) {
        Logging.log(TAG, "JavascriptInterface.handleAction(" + data + ")");
        try {
            JSONObject dataJson = new JSONObject(data);
            String action = dataJson.getString("action");
            // Action names match case-insensitively. An unknown action is logged and ignored, and
            // a missing "action" key is logged as a JSONException.
            if (action.equalsIgnoreCase("closeAction")) {
                closeWebView(dataJson);
            } else if (action.equalsIgnoreCase("linkAction")) {
                urlExternalAction(dataJson);
            } else if (action.equalsIgnoreCase("eventAction")) {
                eventAction(dataJson);
            } else if (action.equalsIgnoreCase("videoAction")) {
                videoAction(dataJson);
            } else if (action.equalsIgnoreCase("storeAction")) {
                openStoreAction(dataJson);
            } else {
                Logging.log(TAG, String.format("Invalid action: %s", action));
            }
        } catch (JSONException e) {
            Logging.logErrorWithException(TAG, "JSONException", e);
        }
    }

    /**
     * returns type of action
     *
     * @param json json object expected to contain key "action"
     * @return Type of event is in the list, other if unknown event required or invalid action for invalid actions
     */
    public ActionType getActionType(JSONObject json) {
        String action = null;
        try {
            action = json.getString("action");
        } catch (JSONException e) {
            Logging.logErrorWithException(TAG, "JSONException", e);
        }
        // A missing "action" key leaves action null, so it counts as invalid, the same as "". A
        // non-empty unrecognised name counts as other.
        if (action == null || action.equalsIgnoreCase("")) {
            return ActionType.actionTypeInvalid;
        } else if (action.equalsIgnoreCase("closeAction")) {
            return ActionType.actionTypeClose;
        } else if (action.equalsIgnoreCase("linkAction")) {
            return ActionType.actionTypeLink;
        } else if (action.equalsIgnoreCase("eventAction")) {
            return ActionType.actionTypeEvent;
        } else if (action.equalsIgnoreCase("storeAction")) {
            return ActionType.actionTypeStore;
        } else if (action.equalsIgnoreCase("videoAction")) {
            return ActionType.actionTypeVideo;
        } else if (action.equalsIgnoreCase("prefsAction")) {
            return ActionType.actionTypePrefs;
        } else {
            return ActionType.actionTypeOther;
        }
    }

    public String getInterfaceName () {
        return INTERFACE_NAME;
    }

}
