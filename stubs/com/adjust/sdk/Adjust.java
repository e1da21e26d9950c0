// Stand-in for the Adjust attribution SDK (an analytics service, not served here): called members only;
// it sends nothing and prints what it is given.
package com.adjust.sdk;

public class Adjust {
    private static AdjustConfig config;

    public static void onCreate(AdjustConfig adjustConfig) {
        config = adjustConfig;
        System.out.println("Adjust.onCreate(" + adjustConfig.appToken + ", " + adjustConfig.environment + ")");
    }

    public static void trackEvent(AdjustEvent event) {
        System.out.println("Adjust.trackEvent(" + event.eventToken + ", " + event.revenue + " " + event.currency + ")"
                + (config == null ? " before onCreate" : ""));
    }
}
