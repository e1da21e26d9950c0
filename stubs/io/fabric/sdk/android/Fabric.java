// Stand-in for Fabric (the crash-reporting service's SDK, not served here): it starts the kits it is
// given by printing them; no report leaves the device.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    public static void with(Context context, Kit... kits) {
        for (Kit kit : kits) {
            System.out.println("Fabric.with(" + kit.getClass().getSimpleName() + ")");
        }
    }
}
