package listener;

import android.app.Activity;

import androidx.annotation.NonNull;

import app.analytics.EventTracker;
import app.base.ProUpgradeHandler;
import app.upgrade.UpgradeHolder;

/**
 * Upgrade entry points outside the main screen: reports the call to action, then starts the
 * upgrade for the named entry point.
 */
public final class ClickTracker {
    private ClickTracker() {
    }

    /** False when no upgrade handler is set or the purchase could not start. */
    public static boolean track(@NonNull Activity activity, @NonNull String provider) {
        EventTracker.reportEventDetail(activity, "upgrade", "cta", provider);
        final ProUpgradeHandler handler = UpgradeHolder.handler;
        return handler != null && handler.upgrade(activity, provider);
    }
}
