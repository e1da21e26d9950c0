// Stand-in for Crosswalk's org.xwalk.core.XWalkPreferences (not served): remote debugging maps to
// android.webkit's web contents debugging.
package org.xwalk.core;

import android.webkit.WebView;

public class XWalkPreferences {
    public static final String REMOTE_DEBUGGING = "remote-debugging";

    public static void setValue(String key, boolean enabled) {
        if (REMOTE_DEBUGGING.equals(key)) {
            WebView.setWebContentsDebuggingEnabled(enabled);
        }
    }
}
