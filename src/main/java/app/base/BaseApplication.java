package app.base;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.SystemClock;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.preference.PreferenceManager;

import com.brinodex.app.main.MainActivity;
import com.brinodex.app.playerservice.PlayerServiceConnection;

import java.util.UUID;

import app.analytics.EventTracker;
import app.analytics.FirebaseStatsListener;
import app.config.RemoteConfig;
import app.routing.VisibilityTracker;
import app.ui.BannerConfig;
import app.ui.BannerController;
import app.util2.AppInfoHolder;

/**
 * The application object: one per process, reached from everywhere through {@link #getInstance()}.
 * It tracks the started activities and the main activity, and owns the banner manager.
 */
public abstract class BaseApplication extends Application implements Application.ActivityLifecycleCallbacks {
    private static final String INSTALLATION_ID_KEY = "installationId";

    private static BaseApplication instance;

    /** The app's link to PlayerService, which the library, the player screens and the lists share. */
    public static final PlayerServiceConnection playerState = new PlayerServiceConnection();

    /** The main activity that is showing, or null. Set by the main screen's controller. */
    @Nullable
    public MainActivity mainActivity;

    /** True while more than one main activity is alive, so the older one's teardown is skipped. */
    public boolean mainLaunched;

    public SharedPreferences preferences;

    /** Random id made on the first start and kept in the preferences. */
    public String installationId;

    private int startedActivities;
    private int liveMainActivities;
    private long lastStoppedAt;
    private long inactivityTimeout;

    @Nullable
    private BannerController manager;

    public static BaseApplication getInstance() {
        return instance;
    }

    public static BaseApplication getApp() {
        return instance;
    }

    public static Context getContext() {
        return instance;
    }

    public static Context getAppContext() {
        return instance.getApplicationContext();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        installationId = preferences.getString(INSTALLATION_ID_KEY, null);
        if (installationId == null) {
            installationId = UUID.randomUUID().toString();
            preferences.edit().putString(INSTALLATION_ID_KEY, installationId).apply();
        }
        String versionName = "";
        int versionCode = 0;
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            if (info.versionName != null) versionName = info.versionName;
            versionCode = info.versionCode;
        } catch (PackageManager.NameNotFoundException ignored) {
            // our own package is always found
        }
        boolean debug = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        AppInfoHolder.setInfo(getPackageName(), versionCode, versionName, versionName, debug);
        registerActivityLifecycleCallbacks(this);
        EventTracker.setListener(new FirebaseStatsListener());
    }

    public boolean hasStartedActivities() {
        return startedActivities > 0;
    }

    /** Licensed means paid for; nothing else unlocks it. */
    public boolean isLicensed() {
        return ProStatus.isPro();
    }

    @DrawableRes
    public int getIconRes() {
        return getApplicationInfo().icon;
    }

    public void initManager(@NonNull Activity activity, @NonNull BannerConfig config) {
        if (manager == null) {
            manager = new BannerController(activity, config, null);
        }
    }

    @Nullable
    public BannerController getManager() {
        return manager;
    }

    public void releaseManager() {
        if (manager != null) {
            manager.destroy();
            manager = null;
        }
    }

    /** How long the app must have been in the background before the main screen reloads its ad. */
    public void setInactivityTimeout(long timeoutMillis) {
        inactivityTimeout = timeoutMillis;
    }

    /** Reloads the banner when the app comes back after at least the inactivity timeout. */
    public void onMainActivityReady(@NonNull Activity activity) {
        if (manager != null && lastStoppedAt > 0
                && SystemClock.elapsedRealtime() - lastStoppedAt >= inactivityTimeout) {
            manager.load();
        }
    }

    @NonNull
    public abstract PurchaseManagerBase createPurchaseManager(@NonNull Activity activity);

    @NonNull
    public abstract ProUpgradeHandler createUpgradeHandler(@NonNull Activity activity);

    @NonNull
    public abstract VisibilityTracker.Listener createMainController(@NonNull Activity activity);

    @NonNull
    public abstract RemoteConfig createPresenter(@NonNull Activity activity);

    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
        if (activity instanceof MainActivity) {
            mainLaunched = ++liveMainActivities > 1;
        }
    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
        startedActivities++;
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
        if (--startedActivities == 0) {
            lastStoppedAt = SystemClock.elapsedRealtime();
        }
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
        if (activity instanceof MainActivity) {
            mainLaunched = --liveMainActivities > 1;
        }
    }
}
