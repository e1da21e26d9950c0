// Stand-in for the Google Play licensing library (LVL) and its licence server, which are not served
// here. The server always refuses: every check reports NOT_LICENSED to the policy and the callback.
package com.google.android.vending.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;

public class LicenseChecker {
    private final Policy policy;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public LicenseChecker(Context context, Policy policy, String encodedPublicKey) {
        // Context and key go unused here, while the library rejects a key it cannot decode.
        this.policy = policy;
    }

    public synchronized void checkAccess(final LicenseCheckerCallback callback) {
        final ResponseData data = new ResponseData();
        data.extra = "";
        data.decodedExtra = new HashMap<>();
        handler.post(new Runnable() {
            @Override
            public void run() {
                policy.processServerResponse(Policy.NOT_LICENSED, data);
                callback.dontAllow(Policy.NOT_LICENSED, data);
            }
        });
    }

    public synchronized void onDestroy() {
        handler.removeCallbacksAndMessages(null);
    }
}
