// Stand-in for Chromium's org.chromium.base.CommandLine as Crosswalk ships it (not served): holds the
// switches given once at start; the android.webkit-based XWalkView stand-in has no use for them.
package org.chromium.base;

import java.util.Arrays;
import java.util.List;

public class CommandLine {
    private static List<String> sArgs;

    public static boolean isInitialized() {
        return sArgs != null;
    }

    /** args[0] is the program name, the rest are switches. */
    public static void init(String[] args) {
        sArgs = Arrays.asList(args);
    }
}
