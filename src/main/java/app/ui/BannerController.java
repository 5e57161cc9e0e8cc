package app.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import app.base.ProStatus;

/**
 * Banner ads for unpaid users: a container holding the ad view, loaded again once the configured
 * interval has passed. Pro users get an empty, hidden container.
 */
public class BannerController {
    private static final int DEFAULT_INTERVAL_SECONDS = 120;

    @NonNull
    private final Context context;
    @Nullable
    private BannerListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Nullable
    private FrameLayout container;
    @Nullable
    private BannerAdView adView;
    private boolean paused;
    private long lastLoadAt;
    private int intervalSeconds = DEFAULT_INTERVAL_SECONDS;

    /**
     * Keeps the application context only, so the activity is not retained. The config is a
     * marker that carries nothing.
     */
    public BannerController(@NonNull Activity activity, BannerConfig config, @Nullable BannerListener listener) {
        this.context = activity.getApplicationContext();
        this.listener = listener;
    }

    @MainThread
    public void setup(@NonNull AppCompatActivity activity, boolean keepBottomBar) {
        if (container == null) {
            container = new FrameLayout(context);
        }
        bind(activity, keepBottomBar);
    }

    /** Shows the banner when the user may see one, else empties and hides the container. */
    @MainThread
    public void bind(@NonNull AppCompatActivity activity, boolean isKept) {
        if (container == null) {
            return;
        }
        if (canShow(activity)) {
            container.setVisibility(View.VISIBLE);
            if (adView == null) {
                adView = new BannerAdView(context);
                container.addView(adView);
                load();
            }
        } else {
            container.removeAllViews();
            adView = null;
            container.setVisibility(View.GONE);
        }
    }

    @MainThread
    public void pause() {
        paused = true;
    }

    /** Loads a new ad if the interval passed while paused. */
    @MainThread
    public void resume() {
        paused = false;
        if (adView != null && SystemClock.elapsedRealtime() - lastLoadAt >= intervalSeconds * 1000L) {
            load();
        }
    }

    @MainThread
    public void setListener(@Nullable BannerListener listener) {
        this.listener = listener;
    }

    public boolean canShow(@NonNull Activity activity) {
        return ProStatus.isUnpaidFree();
    }

    @MainThread
    public void load() {
        if (adView != null && !paused) {
            adView.loadAd();
            lastLoadAt = SystemClock.elapsedRealtime();
        }
    }

    @MainThread
    public void destroy() {
        if (container != null) {
            container.removeAllViews();
            final ViewGroup parent = (ViewGroup) container.getParent();
            if (parent != null) {
                parent.removeView(container);
            }
        }
        adView = null;
        container = null;
    }

    /**
     * Takes the remote ad settings; the banner reloads at the navigation interval (seconds, 120
     * when not positive).
     */
    @MainThread
    public void applyConfig(boolean bannerOn, boolean bannerInSearch, boolean videoOnly, int currentLevel, int minInterval) {
        intervalSeconds = currentLevel > 0 ? currentLevel : DEFAULT_INTERVAL_SECONDS;
    }

    /** No interstitial is shown here, so the action runs next on the main thread. */
    @MainThread
    public void postAction(@Nullable Runnable action, boolean firstTime) {
        if (action != null) {
            handler.post(action);
        }
    }

    /**
     * Null until setup has run and after destroy.
     */
    @Nullable
    public ViewGroup getContainer() {
        return container;
    }
}
