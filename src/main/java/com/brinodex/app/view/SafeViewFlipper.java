package com.brinodex.app.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ViewFlipper;

/**
 * A ViewFlipper that survives being detached while its flipping receiver is already gone: the
 * platform throws IllegalArgumentException from onDetachedFromWindow then, and this stops flipping
 * instead.
 */
public class SafeViewFlipper extends ViewFlipper {
    public SafeViewFlipper(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDetachedFromWindow() {
        try {
            super.onDetachedFromWindow();
        } catch (IllegalArgumentException e) {
            stopFlipping();
        }
    }
}
