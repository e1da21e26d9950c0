package com.renratia;

/**
 * Build-time settings of this app: the Google Play flavour. The licence key is not given here;
 * the analytics tokens are this build's own (an empty one would leave that service off).
 */
public class TocaConfiguration {
    public enum Platform { GooglePlay, Kindle, Nextbook, Samsung }

    /**
     * Fixed to GooglePlay, so computeShouldCheckGoogleLicense always returns true in this build.
     */
    public static final Platform platform = Platform.GooglePlay;

    public static final String GOOGLE_PLAY_LICENSE_KEY = "";
    public static final boolean IS_GOOGLE_PLAY_PASS_APP = false;
    public static final boolean USES_APK_EXPANSION = true;

    public static final String MIXPANEL_TOKEN = "renratia-dev";
    public static final String ADJUST_TOKEN = "renratia-dev";
    public static final boolean ADJUST_PRODUCTION_ENVIRONMENT = false;
    public static final boolean ENABLE_CRASHLYTICS = true;
    public static final boolean REMOTE_CONFIG_ENABLED = true;
}
