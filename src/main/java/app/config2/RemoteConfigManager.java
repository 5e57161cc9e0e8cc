/*
 * Loads remote configuration through Firebase Remote Config as a chain of asynchronous tasks. Each
 * task is continued by a small listener class that calls back into a static handle method here.
 * fetch applies the fetch-interval settings, configureAndFetch then sets defaults gathered from
 * XML resources, fetchAfterDefaults runs fetchAndActivate, and finishActivation reports the
 * outcome. Each step runs only after the previous task succeeded; a failure goes through logError,
 * reports false to the callback and ends the chain. The getters read the FirebaseRemoteConfig
 * singleton directly.
 */
package app.config2;

import android.content.Context;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import app.ads.request.Logger2;
import app.ads.request.Taggable;

import app.config.RemoteConfig;

import java.util.HashMap;
import java.util.Set;

import app.util2.AppInfoHolder;

import com.brinodex.app.R;

public class RemoteConfigManager extends RemoteConfig implements Taggable {

    /**
     * These static entry points let the listener classes reach the private step methods, and each
     * one forwards its arguments unchanged.
     */
    public static void handleActivateResult(RemoteConfigManager manager, Task task, FetchCallback callback, Task task2) {
        manager.finishActivation(task, callback, task2);
    }

    public static void handleDefaultsResult(RemoteConfigManager manager, FirebaseRemoteConfig remoteConfig, FetchCallback callback, Task task) {
        manager.fetchAfterDefaults(remoteConfig, callback, task);
    }

    public static void handleSettingsResult(RemoteConfigManager manager, Context context, FirebaseRemoteConfig remoteConfig, FetchCallback callback, Task task) {
        manager.configureAndFetch(context, remoteConfig, callback, task);
    }


    /**
     * Only task success is checked; the Boolean result of fetchAndActivate is not read, so a fetch
     * that activated nothing new still reports true.
     */
    private void finishActivation(Task task, FetchCallback callback, Task task2) {
        boolean successful = task.isSuccessful();

        if (!successful) {
            logError("failed to fetch and activate");
        }

        notifyResult(callback, successful);
    }

    private void fetchAfterDefaults(FirebaseRemoteConfig remoteConfig, FetchCallback callback, Task task) {
        if (task.isSuccessful()) {
            Task<Boolean> activationTask = remoteConfig.fetchAndActivate();
            activationTask.addOnCompleteListener(new ActivateCompleteListener(this, activationTask, callback));
        } else {
            logError("failed to set defaults");
            notifyResult(callback, false);
        }
    }

    private void configureAndFetch(Context context, FirebaseRemoteConfig remoteConfig, FetchCallback callback, Task task) {
        if (task.isSuccessful()) {
            // The general XML entries are loaded first and the app defaults resource second, both
            // into the same map, and the whole map is then handed to setDefaultsAsync.
            HashMap<String, String> defaults = new HashMap<>();
            loadAllXmlEntries(context, defaults);
            loadXmlEntries(context, R.xml.remote_config_app_defaults, defaults);

            Task<Void> defaultsTask = remoteConfig.setDefaultsAsync(new HashMap<>(defaults));
            defaultsTask.addOnCompleteListener(new DefaultsCompleteListener(this, remoteConfig, callback));
        } else {
            logError("failed to configure settings");
            notifyResult(callback, false);
        }
    }

    @Override
    protected int getInt(@NonNull String key) {
        // Firebase returns numbers as long; the narrowing cast keeps only the low 32 bits, so only
        // values inside the int range come back unchanged.
        return (int) FirebaseRemoteConfig.getInstance().getLong(key);
    }

    @NonNull
    @Override
    protected Set<String> getKeysWithPrefix(@NonNull String prefix) {
        return FirebaseRemoteConfig.getInstance().getKeysByPrefix(prefix);
    }

    @NonNull
    @Override
    protected String getString(@NonNull String key) {
        return FirebaseRemoteConfig.getInstance().getString(key);
    }

    @Override
    public void fetch(@NonNull Context context, @NonNull FetchCallback callback) {
        FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
        FirebaseRemoteConfigSettings.Builder configBuilder = new FirebaseRemoteConfigSettings.Builder();
        // Short fetch interval in debug builds, one hour otherwise
        configBuilder.setMinimumFetchIntervalInSeconds(AppInfoHolder.isDebugMode() ? 30L : 3600L);
        // The settings are applied before anything else so that the interval governs the fetch
        // that follows; the chain continues in SettingsCompleteListener once this task finishes.
        Task<Void> settingsTask = remoteConfig.setConfigSettingsAsync(configBuilder.build());
        settingsTask.addOnCompleteListener(new SettingsCompleteListener(this, context, remoteConfig, callback));
    }

    public void logError(String message) {
        Logger2.logWarn(this, message);
    }

    @Override
    public String tag() {
        return Logger2.tagOf(this);
    }
}
