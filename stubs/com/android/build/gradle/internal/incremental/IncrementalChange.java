// Stand-in for the Android Gradle plugin's instant-run runtime type IncrementalChange (not served):
// the patched code that a class's static $change field redirects calls to.
package com.android.build.gradle.internal.incremental;

public interface IncrementalChange {
    Object _access$dispatch(String methodSignature, Object... args);
}
