/*
 * Empty static handlers, one for each CoreServiceCallback event, each taking the callback as its
 * first argument. Calling one has no effect, so an implementer that routes an event here simply
 * drops it.
 */
package app.service;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brinodex.app.service.CoreService;
import com.brinodex.app.service.CoreServiceCallback;

import app.ads.request.InfoHash;
import app.ads.request.MediaType2;

/**
 * The default handling of each CoreServiceCallback event: an implementer hands an event it does
 * not act on to its default here, which ignores it.
 */
public final class ServiceCallbackHelpers {
    /**
     * Only static methods live here, so the class is never instantiated.
     */
    private ServiceCallbackHelpers() {
    }

    public static void onStarted(@NonNull CoreServiceCallback callback) {
    }

    public static void onStopped(@NonNull CoreServiceCallback callback) {
    }

    public static void onReady(@NonNull CoreServiceCallback callback) {
    }

    /**
     * The binder is accepted but never read. No state is kept, so these calls can come in any
     * order with no effect.
     */
    public static void onStateChanged(@NonNull CoreServiceCallback callback, @NonNull CoreService.LocalBinder binder) {
    }

    public static void onProgress(@NonNull CoreServiceCallback callback, long progress) {
    }

    public static void onTorrentAdded(@NonNull CoreServiceCallback callback, @NonNull MediaType2 mediaType) {
    }

    public static void onTorrentUpdated(@NonNull CoreServiceCallback callback, @Nullable InfoHash infoHash) {
    }

    public static void onFinished(@NonNull CoreServiceCallback callback) {
    }

    public static void onError(@NonNull CoreServiceCallback callback, @NonNull String message) {
    }

    /**
     * The paused flag is ignored as well, so nothing here tracks pause state.
     */
    public static void setPaused(@NonNull CoreServiceCallback callback, boolean paused) {
    }
}
