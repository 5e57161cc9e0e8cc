/*
 * Java face of one native torrent session; SessionHolder keeps at most one session registered at a
 * time. open loads the native library, checks that the data folder is a writable directory,
 * creates the native session with this object as its callbacks, then registers it and starts a
 * SessionThread. Public operations check that the handle is live and that this is the registered
 * session, then forward to NativeAPI, and torrent and file lookups go through a TorrentCache.
 * Native callbacks check their handle before updating the cache and notifying the SessionMonitor.
 * At stop, the thread callbacks unregister the session and close its handle.
 */
package com.brinodex.btlib.session;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brinodex.btlib.model.FileDesc;
import com.brinodex.btlib.model.PieceMap;
import com.brinodex.btlib.model.Torrent;

import app.ads.request.InfoHash;
import app.ads.request.Logger2;
import app.ads.request.Taggable;

import java.io.File;

public class Session implements Taggable, NativeCallbacks, SessionThreadCallbacks {
    private static final String TAG = Logger2.classTag(Session.class);
    private final TorrentCache mCache = new TorrentCache();
    /**
     * Native handle, where 0 means not open or already closed; it is set when the session opens
     * and cleared under this object's lock when the thread stops.
     */
    private long mHandle = 0;

    @NonNull
    private final SessionMonitor mMonitor;

    @NonNull
    private final SessionThread mSessionThread;

    private Session(@NonNull SessionMonitor sessionMonitor) {
        this.mMonitor = sessionMonitor;
        this.mSessionThread = new SessionThread(this);
    }

    /**
     * A session counts as valid only while its handle is nonzero and SessionHolder still points at
     * it, so a session that is no longer registered stops forwarding calls even before its handle
     * is cleared.
     */
    private boolean isValid() {
        boolean valid;
        synchronized (this) {
            valid = this.mHandle != 0;
        }
        return valid && SessionHolder.getSession() == this;
    }

    private boolean matchSessionHandle(long handle) {
        // A zero handle never matches, even once this session's own handle is 0, so callbacks that
        // arrive after close are ignored.
        boolean matched = handle != 0;
        if (matched) {
            synchronized (this) {
                matched = handle == this.mHandle;
            }
        }
        return matched && SessionHolder.getSession() == this;
    }

    private boolean onSessionOpened(long handle) {
        // This registers the session only when the holder is empty; otherwise the holder keeps its
        // current session and isValid stays false for this one.
        SessionHolder.compareAndSetSession(null, this);
        this.mHandle = handle;
        try {
            this.mSessionThread.start();
            return true;
        } catch (Exception e) {
            err(e);
            onSessionThreadStop(handle, false);
            return false;
        }
    }

    public static Session open(int firstOption, int secondOption, int thirdOption, @NonNull String libraryName, boolean flag, @NonNull String dataDir, @NonNull SessionMonitor sessionMonitor) {
        Session session;
        long nativeOpenSession;
        // Opening is refused while another session is registered, when dataDir is empty, or when
        // the library cannot be loaded.
        if (SessionHolder.getSession() == null && !dataDir.isEmpty() && SessionHolder.loadLibrary(libraryName)) {
            File file = new File(dataDir);
            String path = null;
            try {
                // A folder that is missing, is not a directory, is not writable or raises a
                // SecurityException leaves path null, so no native session is created.
                if (file.exists() && file.isDirectory() && file.canWrite()) {
                    path = file.getAbsolutePath();
                }
            } catch (SecurityException e) {
                Logger2.printErrorThrowable(TAG, e);
                path = null;
            }
            // The Session is built inside the condition so it can be passed as the native
            // callbacks. A zero handle or a failed thread start returns null.
            if (path == null || (nativeOpenSession = NativeAPI.nativeOpenSession(firstOption, secondOption, thirdOption, flag, path, (session = new Session(sessionMonitor)), Torrent.class, FileDesc.class, PieceMap.class)) == 0 || !session.onSessionOpened(nativeOpenSession)) {
                return null;
            }
            return session;
        }
        return null;
    }

    public int addTorrentAsync(long token, @Nullable InfoHash infoHash, @Nullable String spec, @Nullable String path, boolean firstFlag, boolean secondFlag) {
        if (isValid()) {
            return NativeAPI.nativeAddTorrentAsync(this.mHandle, token, infoHash == null ? null : infoHash.bytes, spec, path, firstFlag, secondFlag);
        }
        return -1;
    }

    /**
     * This only calls shutdown on the thread; the handle is cleared and closed in
     * onSessionThreadStop.
     */
    public void close() {
        this.mSessionThread.shutdown();
    }

    public void dbg(@NonNull String message) {
        Logger2.logDebug(this, message);
    }

    public void err(@NonNull String message) {
        Logger2.logError(this, message);
    }

    public void err(@NonNull Throwable throwable) {
        Logger2.logErrorThrowable(this, throwable);
    }

    @Nullable
    public String getExternalAddress() {
        if (isValid()) {
            return NativeAPI.nativeGetExternalAddress(this.mHandle);
        }
        return null;
    }

    @Nullable
    public FileDesc getFileDesc(@NonNull InfoHash infoHash, int fileIndex, boolean forceRefresh) {
        // A cached entry is returned without checking isValid, so it can still come back after
        // close. forceRefresh skips the cache, and a native result is stored back with
        // putFileDesc.
        FileDesc findFileDesc = forceRefresh ? null : this.mCache.findFileDesc(infoHash, fileIndex);
        if (findFileDesc == null && isValid() && (findFileDesc = NativeAPI.nativeGetFileDesc(this.mHandle, infoHash.bytes, fileIndex)) != null) {
            this.mCache.putFileDesc(infoHash, findFileDesc);
        }
        return findFileDesc;
    }

    /**
     * File lists, extensions, specs and piece maps are fetched from native code on every call
     * rather than cached, and each getter gives null when the session is not valid.
     */
    @Nullable
    public FileDesc[] getFiles(@NonNull InfoHash infoHash) {
        if (isValid()) {
            return NativeAPI.nativeGetFiles(this.mHandle, infoHash.bytes);
        }
        return null;
    }

    @Nullable
    public String[] getIncludedFileExtensions(@NonNull InfoHash infoHash) {
        if (isValid()) {
            return NativeAPI.nativeGetIncludedFileExtensions(this.mHandle, infoHash.bytes);
        }
        return null;
    }

    @Nullable
    public String[] getInitialTorrentSpecs() {
        if (isValid()) {
            return NativeAPI.nativeGetInitialTorrentSpecs(this.mHandle);
        }
        return null;
    }

    @Nullable
    public PieceMap getPieceMap(@NonNull InfoHash infoHash) {
        if (isValid()) {
            return NativeAPI.nativeGetPieceMap(this.mHandle, infoHash.bytes);
        }
        return null;
    }

    /**
     * The index is resolved only through the cache's index-to-hash mapping, so an index the cache
     * does not know gives null without asking native code.
     */
    @Nullable
    public Torrent getTorrent(int index, boolean forceRefresh) {
        InfoHash hashByIndex = this.mCache.getHashByIndex(index);
        if (hashByIndex != null) {
            return getTorrent(hashByIndex, forceRefresh);
        }
        return null;
    }

    /**
     * This follows the same pattern as getFileDesc: the cache is read first unless forceRefresh is
     * set, then a native lookup by hash runs and its result is stored with putTorrent.
     */
    @Nullable
    public Torrent getTorrent(@NonNull InfoHash infoHash, boolean forceRefresh) {
        Torrent torrent = forceRefresh ? null : this.mCache.getTorrent(infoHash);
        if (torrent == null && isValid() && (torrent = NativeAPI.nativeGetTorrentByHash(this.mHandle, infoHash.bytes)) != null) {
            this.mCache.putTorrent(torrent);
        }
        return torrent;
    }

    /**
     * This counts cached torrents rather than asking native code, and it does not check isValid.
     */
    public int getTorrentCount() {
        return this.mCache.size();
    }

    public void includeFile(@NonNull InfoHash infoHash, int fileIndex, boolean include) {
        if (isValid()) {
            NativeAPI.nativeIncludeFile(this.mHandle, infoHash.bytes, fileIndex, include);
        }
    }

    public void includeFiles(@NonNull InfoHash infoHash, @NonNull int[] fileIndices, boolean include) {
        if (isValid()) {
            NativeAPI.nativeIncludeFiles(this.mHandle, infoHash.bytes, fileIndices, include);
        }
    }

    public void info(@NonNull String message) {
        Logger2.logInfo(this, message);
    }

    public void listenOn(@NonNull String address) {
        if (isValid()) {
            NativeAPI.nativeListenOn(this.mHandle, address);
        }
    }

    @Nullable
    public String makeMagnetLink(@NonNull InfoHash infoHash) {
        if (isValid()) {
            return NativeAPI.nativeMakeMagnetLink(this.mHandle, infoHash.bytes);
        }
        return null;
    }

    public boolean moveTorrent(@NonNull InfoHash infoHash, @NonNull String folder) {
        // true only means the native move request was issued; an empty folder is refused. The
        // outcome is reported by the onTorrentMoved and onTorrentMoveError callbacks.
        boolean accepted = isValid() && !folder.isEmpty();
        if (accepted) {
            NativeAPI.nativeMoveTorrentAsync(this.mHandle, infoHash.bytes, folder);
        }
        return accepted;
    }

    public void onMetadataReceived(long handle, @NonNull byte[] hashBytes) {
        // The cache steps run before the monitor hears of the new metadata, so a monitor that
        // reads back through this session finds the entry already invalidated, refreshed and
        // updated.
        if (matchSessionHandle(handle)) {
            InfoHash hash = InfoHash.of(hashBytes);
            this.mCache.invalidate(hash);
            this.mCache.refresh(hash);
            this.mCache.update(hash);
            this.mMonitor.onMetadata(this, hash);
        }
    }

    public void onSessionError(long handle, String message) {
        if (matchSessionHandle(handle)) {
            this.mMonitor.onError(this, message);
        }
    }

    public void onSessionTerminated(long handle) {
        if (matchSessionHandle(handle)) {
            this.mCache.clear();
            this.mMonitor.onTerminated(this);
        }
    }

    @Override
    public void onSessionThreadInspect(long handle, boolean flushCache) {
        // The whole pass is skipped when the monitor declines. Otherwise native alerts are handled
        // with a 500 timeout, the cache is flushed to the monitor only when flushCache is set, and
        // afterInspect runs last. The pass uses the stored handle, not the argument.
        if (this.mMonitor.shouldInspect(this)) {
            NativeAPI.nativeHandleAlerts(this.mHandle, flushCache, 500);
            if (flushCache) {
                this.mCache.flush(this, this.mMonitor);
            }
            this.mMonitor.afterInspect(this);
        }
    }

    @Override
    public long onSessionThreadStart() {
        // Returns 0 instead of the handle when the monitor declines to start.
        return this.mMonitor.onThreadStart(this) ? this.mHandle : 0L;
    }

    @Override
    public void onSessionThreadStep(long handle, boolean flag) {
        this.mMonitor.onStep(this, flag);
    }

    @Override
    public void onSessionThreadStop(long handle, boolean notifyMonitor) {
        // Clears the holder only when this session is the registered one, so isValid turns false
        // before the handle is zeroed.
        SessionHolder.compareAndSetSession(this, null);
        long currentHandle;
        // Reading and zeroing the handle under the lock means only the first stop call sees it
        // nonzero, so nativeCloseSession runs at most once.
        synchronized (this) {
            currentHandle = this.mHandle;
            this.mHandle = 0L;
        }
        if (currentHandle != 0) {
            // onStop runs while the native handle is still open; the failed-start path in
            // onSessionOpened passes false to skip it.
            if (notifyMonitor) {
                this.mMonitor.onStop(this);
            }
            NativeAPI.nativeCloseSession(currentHandle);
        }
    }

    @Override
    public void onSessionThreadStopping(long handle) {
        this.mMonitor.onStopping(this);
    }

    public void onTorrentAddError(long handle, long token) {
        if (matchSessionHandle(handle)) {
            this.mMonitor.onAddError(this, token);
        }
    }

    public void onTorrentAdded(long handle, @NonNull byte[] hashBytes, long token, boolean flag) {
        if (matchSessionHandle(handle)) {
            InfoHash hash = InfoHash.of(hashBytes);
            // The cache entry is added before the monitor is told, and the token from the native
            // callback is passed on unchanged.
            this.mCache.add(hash, flag);
            this.mMonitor.onAdded(this, hash, token);
        }
    }

    public void onTorrentChecked(long handle, @NonNull byte[] hashBytes) {
        if (matchSessionHandle(handle)) {
            InfoHash hash = InfoHash.of(hashBytes);
            this.mCache.refresh(hash);
            this.mMonitor.onChecked(this, hash);
        }
    }

    public void onTorrentError(long handle, @NonNull byte[] hashBytes, @NonNull String message) {
        if (matchSessionHandle(handle)) {
            InfoHash hash = InfoHash.of(hashBytes);
            this.mCache.invalidate(hash);
            this.mMonitor.onTorrentError(this, hash, message);
        }
    }

    public void onTorrentMoveError(long handle, @NonNull byte[] hashBytes, @NonNull String message) {
        if (matchSessionHandle(handle)) {
            this.mMonitor.onMoveError(this, InfoHash.of(hashBytes), message);
        }
    }

    public void onTorrentMoved(long handle, @NonNull byte[] hashBytes, @NonNull String path) {
        if (matchSessionHandle(handle)) {
            InfoHash hash = InfoHash.of(hashBytes);
            this.mCache.invalidate(hash);
            this.mMonitor.onMoved(this, hash, path);
        }
    }

    public void onTorrentRemoved(long handle, byte[] hashBytes) {
        if (matchSessionHandle(handle)) {
            InfoHash hash = InfoHash.of(hashBytes);
            this.mCache.remove(hash);
            this.mMonitor.onRemoved(this, hash);
        }
    }

    public void onTorrentUpdate(long handle, @NonNull byte[] hashBytes) {
        if (matchSessionHandle(handle)) {
            // Only the cache is updated; the monitor is not told of plain updates.
            this.mCache.update(InfoHash.of(hashBytes));
        }
    }

    public void pauseSession() {
        if (isValid()) {
            NativeAPI.nativePauseSession(this.mHandle);
        }
    }

    public void pauseTorrent(@NonNull InfoHash infoHash) {
        if (isValid()) {
            NativeAPI.nativePauseTorrent(this.mHandle, infoHash.bytes);
        }
    }

    public int readPiece(@NonNull InfoHash infoHash, int piece, @NonNull byte[] buffer, int offset, int length) {
        // The whole read runs under the lock that onSessionThreadStop needs to take the handle, so
        // the handle cannot be closed during a read. The method returns -1 when the session is not
        // valid.
        synchronized (this) {
            if (isValid()) {
                return NativeAPI.nativeReadPiece(this.mHandle, infoHash.bytes, piece, buffer, offset, length);
            }
        }
        return -1;
    }

    public void removeTorrent(@NonNull InfoHash infoHash, boolean deleteData) {
        if (isValid()) {
            NativeAPI.nativeRemoveTorrent(this.mHandle, infoHash.bytes, deleteData);
        }
    }

    public void resumeSession() {
        if (isValid()) {
            NativeAPI.nativeResumeSession(this.mHandle);
        }
    }

    public void resumeTorrent(@NonNull InfoHash infoHash) {
        if (isValid()) {
            NativeAPI.nativeResumeTorrent(this.mHandle, infoHash.bytes);
        }
    }

    public void setAutoManageLimit(int limit) {
        // Negative limits are ignored without notice, while 0 and above are forwarded; the
        // rate-limit setters below follow the same rule.
        if (limit < 0 || !isValid()) {
            return;
        }
        NativeAPI.nativeSetAutomanageLimit(this.mHandle, limit);
    }

    public void setDownloadRateLimit(int limit) {
        if (limit < 0 || !isValid()) {
            return;
        }
        NativeAPI.nativeSetDownloadRateLimit(this.mHandle, limit);
    }

    public void setUploadRateLimit(int limit) {
        if (limit < 0 || !isValid()) {
            return;
        }
        NativeAPI.nativeSetUploadRateLimit(this.mHandle, limit);
    }

    public void streamFile(@NonNull InfoHash infoHash, int fileIndex, boolean enable) {
        if (isValid()) {
            NativeAPI.nativeStreamFile(this.mHandle, infoHash.bytes, fileIndex, enable);
        }
    }

    @Override
    public String tag() {
        return Logger2.tagOf(this);
    }

    public void warn(@NonNull String message) {
        Logger2.logWarn(this, message);
    }

    public void warn(@NonNull Throwable throwable) {
        Logger2.logWarnThrowable(this, throwable);
    }
}
