// Stand-in for the Google Play licensing library (LVL), which is not served: called members only.
package com.google.android.vending.licensing;

public interface LicenseCheckerCallback {
    void allow(int reason);

    void dontAllow(int reason, ResponseData data);

    void applicationError(int errorCode);
}
