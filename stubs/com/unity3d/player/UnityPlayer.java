// Stand-in for the Unity engine's player (com.unity3d.player.UnityPlayer), which is not rebuilt here:
// a plain view for the activity, the static currentActivity, and UnitySendMessage, which prints each message.
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {
    public static Activity currentActivity;

    public UnityPlayer(Context context) {
        super(context);
        setBackgroundColor(Color.rgb(40, 90, 140));
        if (context instanceof Activity) {
            currentActivity = (Activity) context;
        }
    }

    /**
     * Only prints; Unity hands the message to that GameObject's method.
     */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        System.out.println("UnitySendMessage " + gameObject + "." + method + "(" + message + ")");
    }

    public void pause() {
        System.out.println("UnityPlayer.pause()");
    }

    public void resume() {
        System.out.println("UnityPlayer.resume()");
    }

    public void lowMemory() {
        System.out.println("UnityPlayer.lowMemory()");
    }
}
