/*
 * Supplies the per-activity components that BaseApplication asks for through its create methods.
 * Each method returns a new object on every call, whether or not the activity is used.
 */
package com.brinodex.app;

import android.app.Activity;

import androidx.annotation.NonNull;

import app.base.BaseApplication;
import app.base.ProUpgradeHandler;
import app.base.PurchaseManagerBase;
import app.billing.BillingManager;
import app.config.RemoteConfig;
import app.config2.RemoteConfigManager;
import app.routing.VisibilityTracker;
import app.upgrade.BillingUpgradeHandler;

/**
 * The application class the manifest names: the app's purchase manager, upgrade handler, remote
 * settings and main-screen visibility listener.
 */
public class BTApp extends BaseApplication {
    @NonNull
    @Override
    public PurchaseManagerBase createPurchaseManager(@NonNull Activity activity) {
        // Builds a new BillingManager for each call, tied to the activity passed in.
        return new BillingManager(activity);
    }

    @NonNull
    @Override
    public ProUpgradeHandler createUpgradeHandler(@NonNull Activity activity) {
        // The activity is not passed on here, yet each call still returns a fresh handler.
        return new BillingUpgradeHandler();
    }

    @NonNull
    @Override
    public VisibilityTracker.Listener createMainController(@NonNull Activity activity) {
        // Builds the listener with the activity it will act on.
        return new AdVisibilityListener(activity);
    }

    @NonNull
    @Override
    public RemoteConfig createPresenter(@NonNull Activity activity) {
        // Ignores the activity and returns a new RemoteConfigManager on each call.
        return new RemoteConfigManager();
    }
}
