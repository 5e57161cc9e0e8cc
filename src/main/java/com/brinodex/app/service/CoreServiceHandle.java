package com.brinodex.app.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.util.Collection;
import java.util.concurrent.CopyOnWriteArrayList;

import app.ads.request.InfoHash;
import app.ads.request.Logger2;
import app.ads.request.MediaType2;
import app.ads.request.Taggable;
import app.base.BaseApplication;
import app.http2.Credentials;
import app.picker.ConnectionListener;
import kotlin.Unit;

/**
 * The app's side of CoreService: starts and binds the service, hands the UI's requests to the
 * running service, bound or not, and passes the service's events on to the registered
 * callbacks, always on the main thread.
 */
public final class CoreServiceHandle implements ServiceConnection, Taggable {
    public static final CoreServiceHandle instance = new CoreServiceHandle();

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static final CopyOnWriteArrayList<CoreServiceCallback> callbacks = new CopyOnWriteArrayList<>();
    /**
     * True while the battery saver holds the service back; set through setAllowBackground.
     */
    private static volatile boolean paused;

    @Nullable
    private Context boundContext;
    @Nullable
    private volatile CoreService.LocalBinder binder;

    private CoreServiceHandle() {
    }

    @Override
    public String tag() {
        return Logger2.tagOf(this);
    }

    // -- service lifecycle --

    /**
     * Starts CoreService as a started service, so it keeps running after the UI unbinds.
     */
    public void startService() {
        Context context = BaseApplication.getInstance();
        context.startService(new Intent(context, CoreService.class));
    }

    /**
     * Binds the service; the callbacks get onStateChanged once the binder arrives.
     */
    @MainThread
    public void connect(@NonNull Context context) {
        if (boundContext != null) return;
        Context appContext = context.getApplicationContext();
        if (appContext.bindService(new Intent(appContext, CoreService.class), this, Context.BIND_AUTO_CREATE)) {
            boundContext = appContext;
        } else {
            Logger2.logWarn(this, "connect(): cannot bind CoreService");
        }
    }

    @MainThread
    public void disconnect() {
        Context context = boundContext;
        boundContext = null;
        binder = null;
        if (context != null) {
            context.unbindService(this);
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        CoreService.LocalBinder localBinder = (CoreService.LocalBinder) service;
        binder = localBinder;
        for (CoreServiceCallback callback : callbacks) {
            callback.onStateChanged(localBinder);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        binder = null;
    }

    /**
     * True while the handle is bound to the service.
     */
    public boolean isRunning() {
        return binder != null;
    }

    /**
     * True while the battery saver holds transfers back.
     */
    public boolean isPaused() {
        return paused;
    }

    /**
     * True when the running service has a network connection.
     */
    public boolean isConnected() {
        CoreService service = service();
        return service != null && service.isConnected();
    }

    /**
     * True when the running service has a network connection and the battery saver is not active.
     */
    public boolean isNetworkAllowed() {
        CoreService service = service();
        return service != null && service.isConnected() && !Boolean.TRUE.equals(service.isNetworkReady());
    }

    /**
     * True when the service controls a remote client instead of its own engine.
     */
    public boolean isRemote() {
        CoreService.LocalBinder localBinder = binder;
        return localBinder != null && localBinder.isRemoteConnected();
    }

    @Nullable
    private CoreService service() {
        CoreService.LocalBinder localBinder = binder;
        return localBinder == null ? CoreService.instance : localBinder.getService();
    }

    // -- callbacks and monitors --

    /**
     * A callback added while the service is bound gets onStateChanged right away.
     */
    public void addCallback(@NonNull CoreServiceCallback callback) {
        if (callbacks.addIfAbsent(callback)) {
            final CoreService.LocalBinder localBinder = binder;
            if (localBinder != null) {
                mainHandler.post(() -> {
                    if (callbacks.contains(callback)) callback.onStateChanged(localBinder);
                });
            }
        }
    }

    public void removeCallback(@NonNull CoreServiceCallback callback) {
        callbacks.remove(callback);
    }

    /**
     * Removes a connection listener that a callback added to the binder in onStateChanged, also after the
     * main screen has stopped and unbound (a Remote tab destroyed after it).
     */
    public void removeListener(@NonNull ConnectionListener listener) {
        CoreService service = service();
        if (service != null) {
            service.getBinder().removeMonitor(listener);
        }
    }

    public void addMonitor(@NonNull RemoveTorrentMonitor monitor) {
        CoreService service = service();
        if (service != null) {
            service.registerMonitor(monitor);
        } else {
            monitor.update(RemoveTorrentMonitor.RemoveTorrentState.FAILED, InfoHash.EMPTY);
        }
    }

    public void addMoveFilesMonitor(@NonNull MoveFilesMonitor monitor) {
        CoreService service = service();
        if (service != null) {
            service.monitorTorrentMove(monitor);
        } else {
            monitor.update(MoveFilesMonitor.MoveFilesState.FAILED, InfoHash.EMPTY);
        }
    }

    /**
     * A removal's media scan has finished: the lists and the progress notification's counts are
     * brought up to date.
     */
    public void finishScan(long torrentId) {
        Logger2.logDebug(this, "finishScan(#" + torrentId + ")");
        CoreService service = service();
        if (service != null) service.onFilesChanged();
    }

    // -- torrents --

    /**
     * Adds a torrent: remote hands url to the remote client; otherwise url is stored with the
     * torrent and spec (a magnet link or a local .torrent file) goes to the engine.
     */
    public void addTorrent(boolean remote, @NonNull String url, @NonNull String spec) {
        CoreService service = service();
        if (service != null) {
            service.addTorrent(remote, url, spec);
        } else {
            Logger2.logWarn(this, "addTorrent(): service not running");
        }
    }

    public void pauseTorrent(long torrentId) {
        CoreService service = service();
        if (service != null) service.pauseTorrent(torrentId);
    }

    public void resumeTorrent(long torrentId) {
        CoreService service = service();
        if (service != null) service.resumeTorrent(torrentId);
    }

    public void startAll() {
        CoreService service = service();
        if (service != null) service.resumeAllTorrents();
    }

    public void stopAll() {
        CoreService service = service();
        if (service != null) service.pauseAllTorrents();
    }

    /**
     * Includes (wanted) or excludes the files with the given indexes.
     */
    public void applySelection(boolean remote, @NonNull InfoHash hash, @NonNull Collection<Integer> fileIndexes,
                               boolean wanted) {
        CoreService service = service();
        if (service != null) service.setFilePriorities(remote, hash, fileIndexes, wanted);
    }

    // -- settings --

    public void setDownloadLimit(int limit) {
        CoreService service = service();
        if (service != null) service.setDownloadLimit(limit);
    }

    public void setUploadLimit(int limit) {
        CoreService service = service();
        if (service != null) service.setUploadLimitAsync(limit);
    }

    public void setConnectionLimit(int limit) {
        CoreService service = service();
        if (service != null) service.setTransferLimitAsync(limit);
    }

    /**
     * Re-reads the settings the running service depends on: port and Wi-Fi-only policy, and the
     * battery saver.
     */
    public void refreshSettings() {
        CoreService service = service();
        if (service != null) {
            service.notifyStatusChanged();
            service.resumeSessionWatcher();
        }
    }

    /**
     * Logs in to the remote client with the given credentials.
     */
    public Unit submitCredentials(@NonNull Credentials credentials) {
        CoreService.LocalBinder localBinder = binder;
        if (localBinder != null) {
            localBinder.login(credentials);
        }
        return Unit.INSTANCE;
    }

    /**
     * Logs out of the remote client, so the app goes back to its own engine.
     */
    public void logout() {
        CoreService.LocalBinder localBinder = binder;
        if (localBinder != null) {
            localBinder.logout();
        }
    }

    // -- events from the service, passed on to the callbacks on the main thread --

    public static void notifyCoreStarted() {
        mainHandler.post(() -> {
            CoreService.LocalBinder localBinder = instance.binder;
            for (CoreServiceCallback callback : callbacks) {
                callback.onStarted();
                if (localBinder != null) callback.onStateChanged(localBinder);
            }
        });
    }

    public static void notifyCoreStopped() {
        mainHandler.post(() -> {
            for (CoreServiceCallback callback : callbacks) callback.onStopped();
        });
    }

    public static void notifyError(@NonNull String message) {
        mainHandler.post(() -> {
            for (CoreServiceCallback callback : callbacks) callback.onError(message);
        });
    }

    /**
     * A torrent was added to the engine.
     */
    public static void notifyAdded(@NonNull InfoHash hash) {
        mainHandler.post(() -> {
            for (CoreServiceCallback callback : callbacks) callback.onTorrentUpdated(hash);
        });
    }

    /**
     * Torrent or file rows changed; no single torrent is named.
     */
    public static void notifyFilesChanged() {
        mainHandler.post(() -> {
            for (CoreServiceCallback callback : callbacks) callback.onTorrentUpdated(null);
        });
    }

    /**
     * A download finished; mediaType tells what it holds.
     */
    public static void notifyMediaComplete(@NonNull MediaType2 mediaType) {
        mainHandler.post(() -> {
            for (CoreServiceCallback callback : callbacks) callback.onTorrentAdded(mediaType);
        });
    }

    /**
     * Storage volumes were mounted or removed.
     */
    public static void refreshStorage() {
        mainHandler.post(() -> {
            for (CoreServiceCallback callback : callbacks) callback.onFinished();
        });
    }

    /**
     * The battery saver state: while paused is true, transfers are held back.
     */
    public static void setAllowBackground(boolean pausedBySaver) {
        paused = pausedBySaver;
        mainHandler.post(() -> {
            for (CoreServiceCallback callback : callbacks) callback.setPaused(pausedBySaver);
        });
    }

    // -- monitors --

    /**
     * Follows one torrent's move to destination. The service reports states through update;
     * subclasses receive them in onMoveState.
     */
    public abstract static class MoveFilesMonitor {
        /**
         * Declared from last to first, so a later state has a lower ordinal.
         */
        public enum MoveFilesState { FAILED, FINISHED, SCANNING, STARTED }

        private final long torrentId;
        @NonNull
        private final String destination;
        @Nullable
        private File tempFile;

        protected MoveFilesMonitor(long torrentId, @NonNull String destination) {
            this.torrentId = torrentId;
            this.destination = destination;
        }

        public final long getTorrentId() {
            return torrentId;
        }

        @NonNull
        public final String getDestination() {
            return destination;
        }

        /**
         * A file the service placed in the torrent's folder for the time of the move; dispose
         * deletes it.
         */
        public final void setTempFile(@Nullable File file) {
            tempFile = file;
        }

        public final void update(@NonNull MoveFilesState state, @NonNull InfoHash hash) {
            update(state, hash, "");
        }

        public final void update(@NonNull MoveFilesState state, @NonNull InfoHash hash, @NonNull String message) {
            onMoveState(state, hash, message);
        }

        public final void dispose() {
            File file = tempFile;
            tempFile = null;
            if (file != null && !file.delete() && file.exists()) {
                Logger2.printWarn(Logger2.classTag(MoveFilesMonitor.class), "cannot delete " + file);
            }
        }

        public abstract void onMoveState(@NonNull MoveFilesState state, @NonNull InfoHash infoHash,
                                         @NonNull String message);
    }

    /**
     * Follows one torrent's removal. The service reports states through update; subclasses
     * receive them in onStateChanged.
     */
    public abstract static class RemoveTorrentMonitor {
        /**
         * Declared from last to first, so a later state has a lower ordinal.
         */
        public enum RemoveTorrentState { FAILED, FINISHED, SCAN_FINISHED, SCANNING, STARTED }

        private final long torrentId;
        private final boolean removeFiles;
        @Nullable
        private File tempFile;

        protected RemoveTorrentMonitor(long torrentId, boolean removeFiles) {
            this.torrentId = torrentId;
            this.removeFiles = removeFiles;
        }

        public final long getTorrentId() {
            return torrentId;
        }

        /**
         * True when the torrent's data is deleted with it.
         */
        public final boolean removeFiles() {
            return removeFiles;
        }

        /**
         * Deleted data leaves the media library to be rescanned before the removal is finished.
         */
        public final boolean needsScan() {
            return removeFiles;
        }

        public final void setTempFile(@Nullable File file) {
            tempFile = file;
        }

        public final void update(@NonNull RemoveTorrentState state, @NonNull InfoHash hash) {
            onStateChanged(state, hash, "");
        }

        public final void dispose() {
            File file = tempFile;
            tempFile = null;
            if (file != null && !file.delete() && file.exists()) {
                Logger2.printWarn(Logger2.classTag(RemoveTorrentMonitor.class), "cannot delete " + file);
            }
        }

        public abstract void onStateChanged(@NonNull RemoveTorrentState state, @NonNull InfoHash hash,
                                            @NonNull String message);
    }
}
