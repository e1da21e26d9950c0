/*
 * Drives a view's Y position from a Rebound spring by mapping the spring's value onto a pixel
 * range between two Y bounds. On every update, on rest and on end-state change, the view is
 * brought to front. With the legacy flag it also requests layout and invalidates.
 */
package com.renratia.utils;

import android.view.View;

import com.facebook.rebound.SimpleSpringListener;
import com.facebook.rebound.Spring;
import com.renratia.Logging;

public class TileAnimationSpring extends SimpleSpringListener
{
    private static final String TAG = TileAnimationSpring.class.getSimpleName();
    private View view;
    private int floor;
    private int roof;
    private float factor;
    private Boolean legacyFrameLayout;

    public TileAnimationSpring(View view, int startY, int endY, Boolean isLegacyFrameLayout)
    {
        this.view = view;

        // Min and max make floor the smaller Y whatever the direction. Spring value 0 maps to the
        // smaller Y and 1 to the larger. With startY 300 and endY 100, this gives floor 100, roof
        // 300 and factor 200.
        this.floor = Math.min(startY, endY);
        this.roof = Math.max (startY, endY);

        this.factor = this.roof - this.floor;

        Logging.log(TAG, "TileAnimationSpring created");

        this.legacyFrameLayout = isLegacyFrameLayout;
    }

    /**
     * The new range takes effect on the next update, so the listener can be reused.
     */
    public void setStartAndEndY(int startY, int endY)
    {
        this.floor = Math.min(startY, endY);
        this.roof = Math.max (startY, endY);

        this.factor = this.roof - this.floor;
    }

    @Override
    public void onSpringActivate(Spring spring)
    {
        super.onSpringActivate(spring);
    }

    @Override
    public void onSpringAtRest (Spring spring)
    {
        super.onSpringAtRest(spring);

        view.bringToFront();

        if (this.legacyFrameLayout)
        {
            view.requestLayout();
            view.invalidate();
        }
    }

    @Override
    public void onSpringEndStateChange (Spring spring)
    {
        super.onSpringEndStateChange(spring);

        view.bringToFront();

        if (this.legacyFrameLayout)
        {
            view.requestLayout();
            view.invalidate();
        }
    }

    @Override
    public void onSpringUpdate(Spring spring)
    {
        // With floor 100, factor 200 and spring value 0.5, the new Y is 200. Values past 0 or 1
        // place the view outside the range.
        double newY = this.floor + spring.getCurrentValue() * this.factor;

        view.setY((float) newY);
        view.bringToFront();

        if (this.legacyFrameLayout)
        {
            view.requestLayout();
            view.invalidate();
        }
    }
}
