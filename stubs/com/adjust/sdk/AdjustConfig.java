// Stand-in for the Adjust attribution SDK (an analytics service, not served here): called members only;
// it sends nothing and prints what it is given.
package com.adjust.sdk;

import android.content.Context;

public class AdjustConfig {
    public static final String ENVIRONMENT_SANDBOX = "sandbox";
    public static final String ENVIRONMENT_PRODUCTION = "production";

    final String appToken;
    final String environment;
    OnAttributionChangedListener attributionListener;

    public AdjustConfig(Context context, String appToken, String environment) {
        this.appToken = appToken;
        this.environment = environment;
    }

    public void setOnAttributionChangedListener(OnAttributionChangedListener listener) { attributionListener = listener; }

    public void setLogLevel(LogLevel level) { }

    /**
     * The next four setters drop their listener; the real SDK calls it.
     */
    public void setOnEventTrackingFailedListener(OnEventTrackingFailedListener listener) { }

    public void setOnEventTrackingSucceededListener(OnEventTrackingSucceededListener listener) { }

    public void setOnSessionTrackingFailedListener(OnSessionTrackingFailedListener listener) { }

    public void setOnSessionTrackingSucceededListener(OnSessionTrackingSucceededListener listener) { }
}
