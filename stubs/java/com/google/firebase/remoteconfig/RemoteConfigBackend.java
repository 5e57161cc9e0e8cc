package com.google.firebase.remoteconfig;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

/**
 * Server side of the FirebaseRemoteConfig stand-in: the values a fetch would bring. It serves
 * nothing until a value is published, so the app runs on its defaults.
 */
public final class RemoteConfigBackend {
    private static final Map<String, String> values = new HashMap<>();

    private RemoteConfigBackend() {
    }

    public static synchronized void publish(@NonNull String key, @NonNull String value) {
        values.put(key, value);
    }

    public static synchronized void clear() {
        values.clear();
    }

    @NonNull
    static synchronized Map<String, String> served() {
        return new HashMap<>(values);
    }
}
