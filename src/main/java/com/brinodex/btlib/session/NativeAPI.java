/*
 * Declares the JNI entry points into the native torrent library; every method is static and has no
 * Java body. nativeOpenSession creates a session and returns a handle, and Session treats a
 * returned 0 as failure. Every other method takes that handle as its first argument and names
 * torrents by their raw info-hash bytes. Session checks the handle before each call it makes here,
 * and it releases the handle through nativeCloseSession when its thread stops.
 */
package com.brinodex.btlib.session;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brinodex.btlib.model.FileDesc;
import com.brinodex.btlib.model.PieceMap;
import com.brinodex.btlib.model.Torrent;

final class NativeAPI {

    /**
     * Session hands this result straight to its caller, or returns -1 instead when the session is
     * not valid; the token is passed through unchanged.
     */
    static native int nativeAddTorrentAsync(long handle, long token, @Nullable byte[] hash, @Nullable String spec, @Nullable String path, boolean firstFlag, boolean secondFlag);

    static native void nativeCloseSession(long handle);

    static native String nativeGetExternalAddress(long handle);

    static native FileDesc nativeGetFileDesc(long handle, byte[] hash, int fileIndex);

    static native FileDesc[] nativeGetFiles(long handle, byte[] hash);

    static native String[] nativeGetIncludedFileExtensions(long handle, byte[] hash);

    static native String[] nativeGetInitialTorrentSpecs(long handle);

    static native PieceMap nativeGetPieceMap(long handle, byte[] hash);

    static native Torrent nativeGetTorrent(long handle, int index);

    static native Torrent nativeGetTorrentByHash(long handle, byte[] hash);

    static native int nativeGetTorrentCount(long handle);

    /**
     * Session calls this on each inspect pass with a timeout of 500 and the flushCache flag it
     * gets from the session thread.
     */
    static native int nativeHandleAlerts(long handle, boolean flushCache, int timeout);

    static native boolean nativeHasFinalDataToSave(long handle);

    static native void nativeIncludeFile(long handle, byte[] hash, int fileIndex, boolean include);

    static native void nativeIncludeFiles(long handle, byte[] hash, int[] fileIndices, boolean include);

    static native void nativeListenOn(long handle, @NonNull String address);

    static native String nativeMakeMagnetLink(long handle, byte[] hash);

    static native void nativeMoveTorrentAsync(long handle, byte[] hash, String folder);

    /**
     * Receives the Session itself as the callbacks object, together with the classes of the model
     * types that the native getters return.
     */
    static native long nativeOpenSession(int firstOption, int secondOption, int thirdOption, boolean flag, String dataDir, NativeCallbacks callbacks, Class<? extends Torrent> torrentClass, Class<? extends FileDesc> fileDescClass, Class<? extends PieceMap> pieceMapClass);

    static native void nativePauseSession(long handle);

    static native void nativePauseTorrent(long handle, byte[] hash);

    static native void nativePostUpdates(long handle);

    static native int nativeReadPiece(long handle, byte[] hash, int piece, byte[] buffer, int offset, int length);

    static native void nativeRemoveTorrent(long handle, byte[] hash, boolean deleteData);

    static native void nativeResumeSession(long handle);

    static native void nativeResumeTorrent(long handle, byte[] hash);

    static native boolean nativeSaveFinalData(long handle);

    static native void nativeSetAutomanageLimit(long handle, int limit);

    static native void nativeSetDownloadRateLimit(long handle, int limit);

    static native void nativeSetUploadRateLimit(long handle, int limit);

    static native void nativeStreamFile(long handle, byte[] hash, int fileIndex, boolean enable);
}
