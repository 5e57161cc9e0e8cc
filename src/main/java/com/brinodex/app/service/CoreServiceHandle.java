package com.brinodex.app.service;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;

import app.ads.request.InfoHash;
import app.ads.request.Logger2;

/**
 * The app's side of CoreService: starts and binds the service, hands the UI's requests to it
 * through its binder, and passes the service's events on to the registered callbacks, always on
 * the main thread.
 */
public final class CoreServiceHandle {
    public static final CoreServiceHandle instance = new CoreServiceHandle();

    private CoreServiceHandle() {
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
