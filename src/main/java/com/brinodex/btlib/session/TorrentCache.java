package com.brinodex.btlib.session;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brinodex.btlib.model.FileDesc;
import com.brinodex.btlib.model.Torrent;

import app.ads.request.InfoHash;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;

/**
 * The torrents a session knows, in the order they were added, with the snapshots and file
 * descriptions read so far and the hashes whose updates the monitor has not heard yet. Guarded by
 * its own lock.
 */
final class TorrentCache {
    private final ArrayList<InfoHash> mHashes = new ArrayList<>();
    private final HashMap<InfoHash, Torrent> mTorrents = new HashMap<>();
    private final HashMap<InfoHash, HashMap<Integer, FileDesc>> mFiles = new HashMap<>();
    private final LinkedHashSet<InfoHash> mUpdated = new LinkedHashSet<>();

    /**
     * @param updated true to report an update at the next flush
     */
    synchronized void add(@NonNull InfoHash hash, boolean updated) {
        if (!this.mHashes.contains(hash)) {
            this.mHashes.add(hash);
        }
        this.mTorrents.remove(hash);
        if (updated) {
            this.mUpdated.add(hash);
        }
    }

    synchronized void remove(@NonNull InfoHash hash) {
        this.mHashes.remove(hash);
        invalidate(hash);
        this.mUpdated.remove(hash);
    }

    synchronized void clear() {
        this.mHashes.clear();
        this.mTorrents.clear();
        this.mFiles.clear();
        this.mUpdated.clear();
    }

    synchronized int size() {
        return this.mHashes.size();
    }

    @Nullable
    synchronized InfoHash getHashByIndex(int index) {
        return index >= 0 && index < this.mHashes.size() ? this.mHashes.get(index) : null;
    }

    @Nullable
    synchronized Torrent getTorrent(@NonNull InfoHash hash) {
        return this.mTorrents.get(hash);
    }

    synchronized void putTorrent(@NonNull Torrent torrent) {
        this.mTorrents.put(torrent.mTorrentHash, torrent);
    }

    @Nullable
    synchronized FileDesc findFileDesc(@NonNull InfoHash hash, int fileIndex) {
        HashMap<Integer, FileDesc> files = this.mFiles.get(hash);
        return files == null ? null : files.get(fileIndex);
    }

    synchronized void putFileDesc(@NonNull InfoHash hash, @NonNull FileDesc fileDesc) {
        HashMap<Integer, FileDesc> files = this.mFiles.get(hash);
        if (files == null) {
            files = new HashMap<>();
            this.mFiles.put(hash, files);
        }
        files.put(fileDesc.mIndex, fileDesc);
    }

    // Drops the snapshot and the file descriptions: the torrent's files may have changed.
    synchronized void invalidate(@NonNull InfoHash hash) {
        this.mTorrents.remove(hash);
        this.mFiles.remove(hash);
    }

    // Drops the snapshot only, so the next read asks the engine.
    synchronized void refresh(@NonNull InfoHash hash) {
        this.mTorrents.remove(hash);
    }

    synchronized void update(@NonNull InfoHash hash) {
        this.mTorrents.remove(hash);
        if (this.mHashes.contains(hash)) {
            this.mUpdated.add(hash);
        }
    }

    // Reports the pending updates outside the lock, so the monitor may read the cache.
    void flush(@NonNull Session session, @NonNull SessionMonitor monitor) {
        ArrayList<InfoHash> updated;
        synchronized (this) {
            updated = new ArrayList<>(this.mUpdated);
            this.mUpdated.clear();
        }
        for (InfoHash hash : updated) {
            monitor.onUpdated(session, hash);
        }
    }
}
