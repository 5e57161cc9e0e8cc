package app.ui;

import android.app.Activity;
import android.view.ViewGroup;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

/**
 * No-op banner controller: every operation does nothing.
 */
public class BannerController {
    /**
     * Keeps nothing from its arguments, so activity, config and listener are never retained.
     */
    public BannerController(@NonNull Activity activity, BannerConfig config, @Nullable BannerListener listener) {
    }

    @MainThread
    public void setup(@NonNull AppCompatActivity activity, boolean keepBottomBar) {
    }

    @MainThread
    public void bind(@NonNull AppCompatActivity activity, boolean isKept) {
    }

    @MainThread
    public void pause() {
    }

    @MainThread
    public void resume() {
    }

    @MainThread
    public void setListener(@Nullable BannerListener listener) {
    }

    /**
     * Always false, so callers gating banners on this never show one.
     */
    public boolean canShow(@NonNull Activity activity) {
        return false;
    }

    @MainThread
    public void load() {
    }

    @MainThread
    public void destroy() {
    }

    @MainThread
    public void applyConfig(boolean bannerOn, boolean bannerInSearch, boolean videoOnly, int currentLevel, int minInterval) {
    }

    @MainThread
    public void postAction(@Nullable Runnable action, boolean firstTime) {
    }

    /**
     * Always null; callers must handle a missing container.
     */
    @Nullable
    public ViewGroup getContainer() {
        return null;
    }
}
