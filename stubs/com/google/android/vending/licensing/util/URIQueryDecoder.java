// Stand-in for the Google Play licensing library (LVL), which is not served: called members only.
package com.google.android.vending.licensing.util;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.util.Map;

public class URIQueryDecoder {
    /** Puts each name=value pair of the URI's raw query, URL-decoded, into the map. */
    public static void DecodeQuery(URI uri, Map<String, String> params) {
        String query = uri.getRawQuery();
        if (query == null) return;
        for (String pair : query.split("&")) {
            String[] nameValue = pair.split("=", 2);
            try {
                params.put(URLDecoder.decode(nameValue[0], "UTF-8"),
                        nameValue.length > 1 ? URLDecoder.decode(nameValue[1], "UTF-8") : "");
            } catch (UnsupportedEncodingException ignored) {
            }
        }
    }
}
