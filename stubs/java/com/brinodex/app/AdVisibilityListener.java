package com.brinodex.app;

import android.app.Activity;

import androidx.annotation.NonNull;

import app.ads.request.Logger2;
import app.ads.request.Taggable;
import app.routing.VisibilityTracker;

/**
 * Stand-in for the interstitial-ad trigger of the main screen (an ad service, not rebuilt): it
 * receives the app's visibility events and only logs them, so no ad is ever shown.
 */
final class AdVisibilityListener implements VisibilityTracker.Listener, Taggable {
    private final String screen;

    AdVisibilityListener(@NonNull Activity activity) {
        screen = activity.getClass().getSimpleName();
    }

    @Override
    public void onShown() {
        Logger2.logDebug(this, screen + ": action shown, no interstitial");
    }

    @Override
    public void onHidden() {
        Logger2.logDebug(this, screen + ": screen set up, no interstitial");
    }

    @Override
    public void onDismissed() {
        Logger2.logDebug(this, screen + ": playback started, no interstitial");
    }

    @Override
    public String tag() {
        return Logger2.tagOf(this);
    }
}
