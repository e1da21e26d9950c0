/*
 * Uses the platform's horizontal progress style as its default style attribute.
 */
package com.renratia.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/** The expansion download's horizontal progress bar (0 to 100). */
public class TBProgressBar extends ProgressBar {
    public TBProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.progressBarStyleHorizontal);
        // With a maximum of 100, setProgress takes a percentage directly.
        setMax(100);
    }
}
