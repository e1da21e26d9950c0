// Stand-in for the Google Play APK-expansion downloader library, which is not served: called members only.
// The files come from the store, which hands out no download URL without a licence; the licensing
// stand-in always refuses, so a download ends in STATE_FAILED_UNLICENSED.
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

public interface IDownloaderService {
    void onClientUpdated(Messenger clientMessenger);
}
