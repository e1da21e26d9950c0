// Stand-in for Fabric's kit type (the crash-reporting service's SDK, not served here).
package io.fabric.sdk.android;

public abstract class Kit {
}
