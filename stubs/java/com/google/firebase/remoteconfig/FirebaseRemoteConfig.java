package com.google.firebase.remoteconfig;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the Firebase Remote Config client (firebase-config is not served). It keeps the
 * defaults the app sets and the values last activated from RemoteConfigBackend, this stand-in's
 * server side; an activated value wins over a default.
 */
public class FirebaseRemoteConfig {
    private static final FirebaseRemoteConfig INSTANCE = new FirebaseRemoteConfig();

    private final Map<String, String> defaults = new HashMap<>();
    private final Map<String, String> active = new HashMap<>();
    private FirebaseRemoteConfigSettings settings = new FirebaseRemoteConfigSettings.Builder().build();

    @NonNull
    public static FirebaseRemoteConfig getInstance() {
        return INSTANCE;
    }

    @NonNull
    public synchronized Task<Void> setConfigSettingsAsync(@NonNull FirebaseRemoteConfigSettings configSettings) {
        settings = configSettings;
        return Tasks.forResult(null);
    }

    @NonNull
    public synchronized Task<Void> setDefaultsAsync(@NonNull Map<String, Object> values) {
        defaults.clear();
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            defaults.put(entry.getKey(), String.valueOf(entry.getValue()));
        }
        return Tasks.forResult(null);
    }

    /** Activates what the backend serves now; the result tells whether any value changed. */
    @NonNull
    public synchronized Task<Boolean> fetchAndActivate() {
        final Map<String, String> served = RemoteConfigBackend.served();
        final boolean changed = !served.equals(active);
        active.clear();
        active.putAll(served);
        return Tasks.forResult(changed);
    }

    @NonNull
    public synchronized String getString(@NonNull String key) {
        String value = active.get(key);
        if (value == null) {
            value = defaults.get(key);
        }
        return value == null ? "" : value;
    }

    /** 0 for a missing or non-numeric value. */
    public long getLong(@NonNull String key) {
        try {
            return Long.parseLong(getString(key).trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    @NonNull
    public synchronized Set<String> getKeysByPrefix(@NonNull String prefix) {
        final Set<String> keys = new HashSet<>();
        for (String key : defaults.keySet()) {
            if (key.startsWith(prefix)) keys.add(key);
        }
        for (String key : active.keySet()) {
            if (key.startsWith(prefix)) keys.add(key);
        }
        return keys;
    }
}
