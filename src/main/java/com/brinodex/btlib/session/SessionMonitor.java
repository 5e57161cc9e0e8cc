package com.brinodex.btlib.session;

import androidx.annotation.NonNull;

import app.ads.request.InfoHash;

/**
 * Hears what a Session's thread and engine report. The torrent events arrive only between
 * shouldInspect returning true and afterInspect, on the session thread.
 */
public interface SessionMonitor {
    /**
     * @return false to stop the session before it runs
     */
    boolean onThreadStart(@NonNull Session session);

    void onStep(@NonNull Session session, boolean flag);

    boolean shouldInspect(@NonNull Session session);

    void afterInspect(@NonNull Session session);

    void onStopping(@NonNull Session session);

    void onStop(@NonNull Session session);

    void onTerminated(@NonNull Session session);

    void onError(@NonNull Session session, @NonNull String message);

    void onAdded(@NonNull Session session, @NonNull InfoHash hash, long token);

    void onAddError(@NonNull Session session, long token);

    void onMetadata(@NonNull Session session, @NonNull InfoHash hash);

    void onChecked(@NonNull Session session, @NonNull InfoHash hash);

    void onUpdated(@NonNull Session session, @NonNull InfoHash hash);

    void onTorrentError(@NonNull Session session, @NonNull InfoHash hash, @NonNull String message);

    void onMoved(@NonNull Session session, @NonNull InfoHash hash, @NonNull String path);

    void onMoveError(@NonNull Session session, @NonNull InfoHash hash, @NonNull String message);

    void onRemoved(@NonNull Session session, @NonNull InfoHash hash);
}
