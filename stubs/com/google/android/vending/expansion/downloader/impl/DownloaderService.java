// Stand-in for the Google Play APK-expansion downloader library, which is not served: called members only.
// The files come from the store, which hands out no download URL without a licence; the licensing
// stand-in always refuses, so a download ends in STATE_FAILED_UNLICENSED.
package com.google.android.vending.expansion.downloader.impl;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.Policy;
import com.google.android.vending.licensing.ResponseData;

import java.util.ArrayList;
import java.util.List;

/** Asks the store for the expansion file's URL (a licensed request) and reports its state to the clients. */
public abstract class DownloaderService extends Service {
    public static final String EXTRA_PENDING_INTENT = "EPI";

    private static final List<Messenger> clients = new ArrayList<>();
    private static int state = IDownloaderClient.STATE_IDLE;

    public static final Messenger MESSENGER = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == DownloaderServiceMarshaller.MSG_REQUEST_CLIENT_UPDATE && msg.replyTo != null) {
                if (!clients.contains(msg.replyTo)) clients.add(msg.replyTo);
                send(msg.replyTo, state);
            }
        }
    });

    /** The app's licence key that the store's licence check takes. */
    public abstract String getPublicKey();

    public static void removeClient(Messenger client) {
        clients.remove(client);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        setState(IDownloaderClient.STATE_FETCHING_URL);
        Policy policy = new Policy() {
            public void processServerResponse(int response, ResponseData rawData) { }
            public boolean allowAccess() { return false; }
            public String getLicensingUrl() { return null; }
            public boolean hasReachedMaxUnlicensedPlays() { return false; }
        };
        new LicenseChecker(this, policy, getPublicKey()).checkAccess(new LicenseCheckerCallback() {
            // Even an allowed check ends in STATE_FAILED_FETCHING_URL, because this stub never
            // downloads, while the library goes on to fetch the file.
            public void allow(int reason) { setState(IDownloaderClient.STATE_FAILED_FETCHING_URL); }
            public void dontAllow(int reason, ResponseData data) { setState(IDownloaderClient.STATE_FAILED_UNLICENSED); }
            public void applicationError(int errorCode) { setState(IDownloaderClient.STATE_FAILED); }
        });
        return START_NOT_STICKY;
    }

    private static void setState(int newState) {
        state = newState;
        for (Messenger client : new ArrayList<>(clients)) send(client, newState);
    }

    private static void send(Messenger client, int newState) {
        try {
            client.send(Message.obtain(null, DownloaderClientMarshaller.MSG_ONDOWNLOADSTATE_CHANGED, newState, 0));
        } catch (RemoteException e) {
            clients.remove(client);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return MESSENGER.getBinder();
    }
}
