/*
 * Gives EventBus a prebuilt table of which methods on six app classes handle which event types, so
 * registering a subscriber can look up its handlers here. A static block fills one class-keyed map
 * through putIndex when the class is first loaded, and getSubscriberInfo only reads that map
 * afterwards. Each entry uses the two-argument SubscriberMethodInfo form, so every handler listed
 * here runs on the posting thread, at priority 0, without sticky replay.
 */
package com.renratia.events;

import com.renratia.NativeBridge;
import com.renratia.activity.RenraTiaGameActivity;
import com.renratia.activity.tasks.PermissionsFragment;
import com.renratia.video.VideoPlayer;
import com.renratia.view.TocaWebView;
import com.renratia.xwalk.WebView;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.meta.SimpleSubscriberInfo;
import org.greenrobot.eventbus.meta.SubscriberInfo;
import org.greenrobot.eventbus.meta.SubscriberInfoIndex;
import org.greenrobot.eventbus.meta.SubscriberMethodInfo;

public class EventBusIndex implements SubscriberInfoIndex {
    /**
     * Keyed by the exact subscriber class, so a subclass of a listed class gets no entry of its
     * own and resolves to null.
     */
    private static final Map<Class<?>, SubscriberInfo> SUBSCRIBER_INDEX;

    static {
        SUBSCRIBER_INDEX = new HashMap<Class<?>, SubscriberInfo>();

        // The true flag tells EventBus to go on checking the superclass for more handlers. Handler
        // names are plain strings resolved by reflection when the class registers, so renaming a
        // method without editing this list breaks registration of that class.
        putIndex(new SimpleSubscriberInfo(WebView.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onLifecycleEvents", Events.OnLifecycleEvent.class),
        }));

        putIndex(new SimpleSubscriberInfo(NativeBridge.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onLifecycleEvent", Events.OnLifecycleEvent.class),
        }));

        putIndex(new SimpleSubscriberInfo(VideoPlayer.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onConfigurationChanged", Events.OnConfigurationChangedEvent.class),
            new SubscriberMethodInfo("onLifecycleEvent", Events.OnLifecycleEvent.class),
        }));

        putIndex(new SimpleSubscriberInfo(TocaWebView.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onLifecycleEvent", Events.OnLifecycleEvent.class),
        }));

        putIndex(new SimpleSubscriberInfo(PermissionsFragment.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onActivityResult", Events.OnActivityResultEvent.class),
            new SubscriberMethodInfo("onRequestPermissionsResult", Events.OnRequestPermissionsResultEvent.class),
        }));

        putIndex(new SimpleSubscriberInfo(RenraTiaGameActivity.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("removeOverlay", Events.RemoveOverlayEvent.class),
            new SubscriberMethodInfo("pauseUnity", Events.PauseUnityEvent.class),
            new SubscriberMethodInfo("resumeUnity", Events.ResumeUnityEvent.class),
            new SubscriberMethodInfo("onCrossPromoEvent", Events.CrossPromoEvent.class),
        }));
    }

    private static void putIndex(SubscriberInfo info) {
        // Each class appears once here; a second entry for the same class would replace the first.
        SUBSCRIBER_INDEX.put(info.getSubscriberClass(), info);
    }

    @Override
    public SubscriberInfo getSubscriberInfo(Class<?> subscriberClass) {
        // Any class not listed above yields null, which EventBus takes to mean the class is not in
        // this index.
        SubscriberInfo info = SUBSCRIBER_INDEX.get(subscriberClass);
        if (info != null) {
            return info;
        } else {
            return null;
        }
    }
}
