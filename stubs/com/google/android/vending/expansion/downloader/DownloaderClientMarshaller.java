// Stand-in for the Google Play APK-expansion downloader library, which is not served: called members only.
// The files come from the store, which hands out no download URL without a licence; the licensing
// stand-in always refuses, so a download ends in STATE_FAILED_UNLICENSED.
package com.google.android.vending.expansion.downloader;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

import java.io.File;

public class DownloaderClientMarshaller {
    public static final int MSG_ONDOWNLOADSTATE_CHANGED = 10;
    public static final int MSG_ONDOWNLOADPROGRESS = 11;
    public static final int MSG_ONSERVICECONNECTED = 12;

    public static final int NO_DOWNLOAD_REQUIRED = 0;
    public static final int DOWNLOAD_REQUIRED = 2;

    /** Starts the download service unless the main expansion file is already in the OBB folder. */
    public static int startDownloadServiceIfRequired(Context context, PendingIntent notificationClient,
                                                     Class<?> serviceClass) throws PackageManager.NameNotFoundException {
        int versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        File main = new File(android.os.Environment.getExternalStorageDirectory() + "/Android/obb/" + context.getPackageName(),
                Helpers.getExpansionAPKFileName(context, true, versionCode));
        // Only whether the main file exists counts here, while the library also checks its
        // recorded download state and the file's size.
        if (main.exists()) {
            return NO_DOWNLOAD_REQUIRED;
        }
        context.startService(new Intent(context, serviceClass)
                .putExtra(DownloaderService.EXTRA_PENDING_INTENT, notificationClient));
        return DOWNLOAD_REQUIRED;
    }

    public static IStub CreateStub(final IDownloaderClient client, Class<?> downloaderService) {
        final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_ONDOWNLOADSTATE_CHANGED:
                        client.onDownloadStateChanged(msg.arg1);
                        break;
                    case MSG_ONDOWNLOADPROGRESS:
                        client.onDownloadProgress((DownloadProgressInfo) msg.obj);
                        break;
                    case MSG_ONSERVICECONNECTED:
                        client.onServiceConnected((Messenger) msg.obj);
                        break;
                }
            }
        });
        return new IStub() {
            @Override
            public Messenger getMessenger() {
                return messenger;
            }

            /** The service runs in this process: its messenger is handed over at once. */
            @Override
            public void connect(Context c) {
                Message msg = Message.obtain(null, MSG_ONSERVICECONNECTED);
                msg.obj = DownloaderService.MESSENGER;
                try {
                    messenger.send(msg);
                } catch (Exception ignored) {
                }
            }

            @Override
            public void disconnect(Context c) {
                DownloaderService.removeClient(messenger);
            }
        };
    }
}
