package com.renratia.utils;

import android.app.Activity;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;

/** Finds the game's view containers and measures views and the screen. */
public class ViewUtil {
    /** The deepest first child under the view: the view itself when it holds no children. */
    public static View getLeafView(View view) {
        // Follows child 0 only and never looks at siblings. Stops at an empty ViewGroup as well as
        // at a plain view.
        if (view instanceof ViewGroup && ((ViewGroup) view).getChildCount() > 0) {
            return getLeafView(((ViewGroup) view).getChildAt(0));
        }
        return view;
    }

    /** The container that holds the game's view, where overlays (tiles, video, web) are added. */
    public static ViewGroup getRootContainer(Activity activity) {
        // The parent of that leaf; if content itself has no children, this is content's own
        // parent.
        return (ViewGroup) getLeafView(activity.findViewById(android.R.id.content)).getParent();
    }

    public static Point getViewDimension(View view) {
        // Both values are 0 until the view has been laid out.
        return new Point(view.getWidth(), view.getHeight());
    }

    /** Width and height of the screen in pixels. */
    public static Pair<Integer, Integer> getScreenResolution(Activity activity) {
        // These are the resources' display metrics in the current orientation, so width and height
        // swap on rotation.
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        return new Pair<>(metrics.widthPixels, metrics.heightPixels);
    }
}
