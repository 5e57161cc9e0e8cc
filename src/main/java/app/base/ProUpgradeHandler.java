package app.base;

import android.app.Activity;

import androidx.annotation.NonNull;

/**
 * Offers the pro upgrade through a purchase manager: init once the manager is ready, release
 * before it is disposed, upgrade to start a purchase for the named provider (the screen or promo
 * that asked).
 */
public interface ProUpgradeHandler {
    void init(@NonNull Activity activity, @NonNull PurchaseManagerBase manager);

    void release(@NonNull Activity activity, @NonNull PurchaseManagerBase manager);

    boolean upgrade(@NonNull Activity activity, @NonNull String provider);
}
