// Stand-in for the Google Play licensing library (LVL), which is not served: called members only.
package com.google.android.vending.licensing;

/** Decides from the licence server's answers whether the app may run. */
public interface Policy {
    int LICENSED = 0x0100;
    int NOT_LICENSED = 0x0231;
    int RETRY = 0x0123;

    void processServerResponse(int response, ResponseData rawData);

    boolean allowAccess();

    String getLicensingUrl();

    boolean hasReachedMaxUnlicensedPlays();
}
