package app.upgrade;

import androidx.annotation.Nullable;

import app.base.ProUpgradeHandler;

/**
 * The upgrade handler of the main screen, set while an upgrade is available.
 */
public final class UpgradeHolder {
    @Nullable
    public static volatile ProUpgradeHandler handler;

    private UpgradeHolder() {
    }
}
