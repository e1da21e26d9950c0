package com.renratia.tracking

import org.json.JSONObject

/** Adjust's attribution of this install, sent to Mixpanel as super properties. */
data class AdjustProperties(val adgroup: String?, val campaign: String?, val creative: String?, val network: String?) {
    /**
     * JSONObject.put with a null value drops the key, so missing attribution fields are left out,
     * not sent as null.
     */
    fun toJSON(): String = JSONObject()
            .put("adgroup", adgroup)
            .put("campaign", campaign)
            .put("creative", creative)
            .put("network", network)
            .toString()
}
