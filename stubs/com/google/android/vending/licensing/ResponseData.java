// Stand-in for the Google Play licensing library (LVL), which is not served: called members only.
package com.google.android.vending.licensing;

import java.util.Map;

/** The licence server's answer: its extra fields raw and decoded (e.g. LU, the store's licensing URL). */
public class ResponseData {
    public String extra;
    public Map<String, String> decodedExtra;

    @Override
    public String toString() {
        return "ResponseData(" + extra + ")";
    }
}
