// Stand-in for the Android Gradle plugin's instant-run runtime type InstantReloadException (not served):
// thrown, undeclared, when reloaded code names a method or constructor the class does not have.
package com.android.build.gradle.internal.incremental;

public class InstantReloadException extends RuntimeException {
    public InstantReloadException(String message) {
        super(message);
    }
}
