/*
 * Wraps one shared MixpanelAPI instance for tracking, timing and flushing events, setting identity
 * and registering super properties. It also forwards event tokens, optionally with revenue, to
 * Adjust. initializeMixPanelWithToken must run first. Until then, every Mixpanel call except
 * getDistinctID only logs or does nothing, because the instance is null, and getDistinctID throws.
 * JSON property strings are parsed into a JSONObject before sending. A parse failure is logged and
 * the event is dropped.
 */
package com.renratia.plugin

import android.content.Context

import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustEvent
import com.mixpanel.android.mpmetrics.MixpanelAPI
import com.renratia.Logging

import org.json.JSONException
import org.json.JSONObject

object Mixpanel {

    private var mixpanelAPI: MixpanelAPI? = null
    val TAG = "Mixpanel"

    fun getDistinctID(): String {
        // Unlike the other methods, which skip quietly while uninitialized, this throws
        // NullPointerException before initializeMixPanelWithToken has run.
        val mixpanelAPI = mixpanelAPI ?: throw NullPointerException()
        return mixpanelAPI.distinctId
    }

    fun setDistinctID(distinctID: String) {
        Logging.log(TAG, "Setting mixpanelAPI distinct id..")
        mixpanelAPI?.identify(distinctID)
    }

    fun registerSuperProperties(propertiesJson: String) {
        try {
            val jsonObject = JSONObject(propertiesJson)

            Logging.log(TAG, "Mixpanel super properties were received.\nSetting mixpanelAPI super properties..")
            mixpanelAPI?.registerSuperProperties(jsonObject)
        } catch (e: JSONException) {
            Logging.logErrorWithException(TAG, "JSONException", e)
        }
    }

    fun initializeMixPanelWithToken(context: Context, token: String) {
        // Every later call goes through the instance stored here, and calling this again replaces
        // it.
        mixpanelAPI = MixpanelAPI.getInstance(context, token)
    }

    fun trackEvent(eventName: String) {
        Logging.log(TAG, "Track Event - Event='$eventName'")
        mixpanelAPI?.track(eventName, null)
    }

    fun timeEvent(event: String) {
        Logging.log(TAG, "Time Event - Event='$event'")
        mixpanelAPI?.timeEvent(event)
    }

    fun trackEventWithProperties(eventName: String, propertiesJson: String) {
        try {
            Logging.log(TAG, "properties json is $propertiesJson")
            // A blank or whitespace-only string sends the event without properties instead of
            // failing to parse.
            if (propertiesJson.isNotBlank()) {
                val jsonObject = JSONObject(propertiesJson)
                        Logging.log(TAG, "Track Event - Event='${eventName}' Properties='${jsonObject}")

                mixpanelAPI?.track(eventName, jsonObject)
            } else {
                mixpanelAPI?.track(eventName)
            }
        } catch (e: JSONException) {
            // A malformed non-blank string ends here, so nothing at all is tracked for that event.
            Logging.logErrorWithException(TAG, "JSONException", e)
        }
    }

    fun sendCachedData() {
        mixpanelAPI?.flush()
    }

    fun trackEventWithPropertiesJSONObject(eventName: String, properties: JSONObject) {
        // An empty JSONObject is sent as a plain event, matching the blank-string case of
        // trackEventWithProperties.
        if (properties.length() > 0) {
            Logging.log(TAG, String.format("Track Event - Event='%s' Properties='%s", eventName, properties))
            mixpanelAPI?.track(eventName, properties)
        } else {
            mixpanelAPI?.track(eventName)
        }
    }

    fun trackAdjustEvent(token: String) {
        val adjustEvent = AdjustEvent(token)
        Adjust.trackEvent(adjustEvent)
    }

    fun trackAdjustPurchaseEvent(token: String, revenue: Double, currency: String) {
        val adjustEvent = AdjustEvent(token)
        // Attaches the amount and its currency code to the event before it is sent to Adjust.
        adjustEvent.setRevenue(revenue, currency)
        Adjust.trackEvent(adjustEvent)
    }
}
