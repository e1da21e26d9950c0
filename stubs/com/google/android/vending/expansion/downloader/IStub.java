// Stand-in for the Google Play APK-expansion downloader library, which is not served: called members only.
// The files come from the store, which hands out no download URL without a licence; the licensing
// stand-in always refuses, so a download ends in STATE_FAILED_UNLICENSED.
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Messenger;

/** The client's end of the connection to the download service. */
public interface IStub {
    Messenger getMessenger();

    void connect(Context c);

    void disconnect(Context c);
}
