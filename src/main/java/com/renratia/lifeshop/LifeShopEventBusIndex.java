/*
 * Gives EventBus a prebuilt map from shop classes to the methods that handle each event type,
 * filled once in a static block and only read by getSubscriberInfo. An activity, fragments, three
 * purchase managers and a native bridge class each get one entry; all three purchase managers
 * listen for the same LifeCycleEvent, and ShopActivity and ShopFragment both receive
 * ShopDataHasUpdatedEvent. Most handlers take default delivery, while a few are sticky, so on
 * registering they also receive the last such event that was posted as sticky.
 */
package com.renratia.lifeshop;

import com.renratia.events.Events;
import com.renratia.lifeshop.events.AnalyticsEvent;
import com.renratia.lifeshop.events.DetailViewWillAnimateDownEvent;
import com.renratia.lifeshop.events.DetailViewWillAnimateUpEvent;
import com.renratia.lifeshop.events.LifeCycleEvent;
import com.renratia.lifeshop.events.MapItemClickedEvent;
import com.renratia.lifeshop.events.OnConnectionDidChangeEvent;
import com.renratia.lifeshop.events.OnContentHasBeenUnlocked;
import com.renratia.lifeshop.events.OnMapFullyLoaded;
import com.renratia.lifeshop.events.OnRedeemResult;
import com.renratia.lifeshop.events.OnShopClosedEvent;
import com.renratia.lifeshop.events.OnShopDidLoadEvent;
import com.renratia.lifeshop.events.OnShopStartedEvent;
import com.renratia.lifeshop.events.ProductClickedEvent;
import com.renratia.lifeshop.events.ShopDataHasUpdatedEvent;
import com.renratia.lifeshop.events.ShopShouldCloseEvent;
import com.renratia.lifeshop.events.ShopShouldUpdate;
import com.renratia.lifeshop.events.ShouldPlayButtonSoundEvent;
import com.renratia.lifeshop.events.ToggleLoadDialogEvent;
import com.renratia.lifeshop.events.WillLaunchPurchaseFlowEvent;
import com.renratia.lifeshop.iap.AmazonIAPManager;
import com.renratia.lifeshop.iap.GoogleIAPManager;
import com.renratia.lifeshop.iap.MockIAPManager;
import com.renratia.lifeshop.shop.LoadFragment;
import com.renratia.lifeshop.shop.ShopFragment;
import com.renratia.lifeshop.ui.shop.ShopItemDetailsFragment;
import com.renratia.lifeshop.unity.TocaLifeShopNativeBridge;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.meta.SimpleSubscriberInfo;
import org.greenrobot.eventbus.meta.SubscriberInfo;
import org.greenrobot.eventbus.meta.SubscriberInfoIndex;
import org.greenrobot.eventbus.meta.SubscriberMethodInfo;

public class LifeShopEventBusIndex implements SubscriberInfoIndex {
    private static final Map<Class<?>, SubscriberInfo> SUBSCRIBER_INDEX;

    static {
        SUBSCRIBER_INDEX = new HashMap<Class<?>, SubscriberInfo>();

        // The two-argument form means posting-thread delivery, priority 0 and no sticky replay;
        // the true flag makes EventBus also check superclasses of the listed class. Handler names
        // are matched by reflection at registration, so renaming a method here or in its class
        // breaks registration of that class.
        putIndex(new SimpleSubscriberInfo(ShopActivity.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onShopShouldClose", ShopShouldCloseEvent.class),
            new SubscriberMethodInfo("onShopHasUpdated", ShopDataHasUpdatedEvent.class),
            new SubscriberMethodInfo("onWillLaunchPurchaseFlow", WillLaunchPurchaseFlowEvent.class),
            new SubscriberMethodInfo("shouldPlayButtonSound", ShouldPlayButtonSoundEvent.class),
            new SubscriberMethodInfo("onConnectionDidChange", OnConnectionDidChangeEvent.class),
            new SubscriberMethodInfo("onAnalyticsEvent", AnalyticsEvent.class),
        }));

        putIndex(new SimpleSubscriberInfo(GoogleIAPManager.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onLifecycleEvent", LifeCycleEvent.class),
        }));

        putIndex(new SimpleSubscriberInfo(ShopItemDetailsFragment.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onRedeemResult", OnRedeemResult.class, ThreadMode.POSTING, 0, true),
        }));

        putIndex(new SimpleSubscriberInfo(LoadFragment.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onToggle", ToggleLoadDialogEvent.class),
            new SubscriberMethodInfo("onShopStartedEvent", OnShopStartedEvent.class),
        }));

        putIndex(new SimpleSubscriberInfo(ShopFragment.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onMapFullyLoaded", OnMapFullyLoaded.class),
            new SubscriberMethodInfo("onShopShouldUpdate", ShopShouldUpdate.class),
            new SubscriberMethodInfo("onMapItemClicked", MapItemClickedEvent.class),
            new SubscriberMethodInfo("onStoreItemClicked", ProductClickedEvent.class),
            new SubscriberMethodInfo("onDetailWillAnimateUp", DetailViewWillAnimateUpEvent.class),
            new SubscriberMethodInfo("onDetailWillAnimateDown", DetailViewWillAnimateDownEvent.class),
            new SubscriberMethodInfo("onShopDataHasUpdated", ShopDataHasUpdatedEvent.class),
        }));

        putIndex(new SimpleSubscriberInfo(AmazonIAPManager.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onLifecycleEvent", LifeCycleEvent.class),
        }));

        putIndex(new SimpleSubscriberInfo(MockIAPManager.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onLifecycleEvent", LifeCycleEvent.class),
        }));

        putIndex(new SimpleSubscriberInfo(TocaLifeShopNativeBridge.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onActivityResult", Events.OnActivityResultEvent.class),
            new SubscriberMethodInfo("onShopClosedEvent", OnShopClosedEvent.class, ThreadMode.POSTING, 0, true),
            new SubscriberMethodInfo("onScenesUpdated", OnContentHasBeenUnlocked.class, ThreadMode.POSTING, 0, true),
            new SubscriberMethodInfo("onShopDidLoadEvent", OnShopDidLoadEvent.class, ThreadMode.POSTING, 0, true),
        }));
    }

    private static void putIndex(SubscriberInfo info) {
        // Each class appears once, so no entry here replaces another; adding a class a second time
        // would drop its first list.
        SUBSCRIBER_INDEX.put(info.getSubscriberClass(), info);
    }

    @Override
    public SubscriberInfo getSubscriberInfo(Class<?> subscriberClass) {
        // Lookup is by exact class; any class not listed, including subclasses of listed ones,
        // yields null, which EventBus takes to mean the class is not indexed.
        SubscriberInfo info = SUBSCRIBER_INDEX.get(subscriberClass);
        if (info != null) {
            return info;
        } else {
            return null;
        }
    }
}
