package com.renratia.view;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;

import com.renratia.concurrency.ClosableScope;
import com.renratia.utils.ViewUtil;

/**
 * Base of the cross-promotion tiles: the tile's image view over the game, the scope its UI work
 * runs in, whether taps are taken (Unity's ToggleGuiEnabled), and the time of the last tap.
 */
public abstract class Tile {
    public ImageView tile;
    public final ClosableScope closableScope = new ClosableScope();
    /**
     * Wall-clock milliseconds from System.currentTimeMillis; 0 until the first tap.
     */
    public long lastClick = 0;
    private boolean enabled = true;

    public boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        // Before tile is set, only the flag changes.
        if (tile != null) {
            tile.setEnabled(enabled);
        }
    }

    /** Takes a tap if taps are taken: no more until Unity enables the GUI again. */
    public boolean takeTap() {
        if (!enabled) return false;
        // Turns off both the flag and the view, so further taps are refused until
        // setEnabled(true).
        setEnabled(false);
        lastClick = System.currentTimeMillis();
        return true;
    }

    /** Shown, not transparent, and not slid below the bottom of the activity's root container. */
    public boolean tileIsVisible(Activity activity) {
        // Y is compared with the container height, so a tile whose top is at or below the bottom
        // counts as hidden.
        return tile != null && tile.isShown() && tile.getAlpha() > 0f
                && tile.getY() < ViewUtil.getViewDimension(ViewUtil.getRootContainer(activity)).y;
    }
}
