/*
 * Row of three EqualizerBarVideoView bars inflated from the equalizerVideo layout; startAll and
 * stopAll pass to each bar in turn, and each bar then animates alone with its own random targets
 * and speeds.
 */
package com.brinodex.app.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import app.base.LayoutIds;
import app.base.ResourceIds2;

public class EqualizerVideoView extends LinearLayout {
    private final EqualizerBarVideoView firstBar;
    private final EqualizerBarVideoView secondBar;
    private final EqualizerBarVideoView thirdBar;

    public EqualizerVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // inflate attaches the layout under this view, so the findViewById calls below can reach
        // the three bars; a missing id would leave a field null and make startAll or stopAll
        // throw.
        inflate(context, LayoutIds.equalizerVideo, this);
        firstBar = findViewById(ResourceIds2.firstEqualizerBar);
        secondBar = findViewById(ResourceIds2.secondEqualizerBar);
        thirdBar = findViewById(ResourceIds2.thirdEqualizerBar);
    }

    public void stopAll() {
        firstBar.stopAnimation();
        secondBar.stopAnimation();
        thirdBar.stopAnimation();
    }

    public void startAll() {
        firstBar.startAnimation();
        secondBar.startAnimation();
        thirdBar.startAnimation();
    }
}
