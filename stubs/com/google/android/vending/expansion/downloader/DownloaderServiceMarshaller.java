// Stand-in for the Google Play APK-expansion downloader library, which is not served: called members only.
// The files come from the store, which hands out no download URL without a licence; the licensing
// stand-in always refuses, so a download ends in STATE_FAILED_UNLICENSED.
package com.google.android.vending.expansion.downloader;

import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

public class DownloaderServiceMarshaller {
    public static final int MSG_REQUEST_CLIENT_UPDATE = 6;

    /** The client's handle on the service: it sends the service the messenger to report to. */
    public static IDownloaderService CreateProxy(final Messenger service) {
        return new IDownloaderService() {
            @Override
            public void onClientUpdated(Messenger clientMessenger) {
                Message msg = Message.obtain(null, MSG_REQUEST_CLIENT_UPDATE);
                msg.replyTo = clientMessenger;
                try {
                    service.send(msg);
                } catch (RemoteException ignored) {
                }
            }
        };
    }
}
