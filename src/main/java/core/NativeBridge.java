/*
 * Exposes the torrent engine to the app as static calls. Each call looks up SessionHolder's
 * current session at that moment and forwards to it, and returns a default when no session is
 * running. Listener maps every SessionMonitor callback onto an app-facing name through default
 * methods, so a service implements only those names. startCore opens a session that reports to
 * that listener, and stopCore closes whichever session is current. Several methods are plain
 * aliases of another method here.
 */
package core;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brinodex.btlib.model.FileDesc;
import com.brinodex.btlib.model.Torrent;
import com.brinodex.btlib.session.Session;
import com.brinodex.btlib.session.SessionHolder;
import com.brinodex.btlib.session.SessionMonitor;

import app.ads.request.InfoHash;

/**
 * The app's calls into the torrent engine, made on the session SessionHolder holds. While no
 * session runs they do nothing, or answer null, false or -1.
 */
public final class NativeBridge {
    /**
     * There are no instances, since every member is static.
     */
    private NativeBridge() {
    }

    /**
     * A SessionMonitor under the names the services implement. Each inspection holds the database
     * from ensureDatabase to onSessionClosed.
     */
    public interface Listener extends SessionMonitor {
        /**
         * This is onThreadStart under another name: returning false stops the session before it
         * runs.
         */
        boolean onSessionStart(@NonNull Session session);

        /**
         * Receives onStep's flag unchanged under the name paused.
         */
        void onSessionStep(@NonNull Session session, boolean paused);

        /**
         * This serves as shouldInspect, so returning false means no torrent events reach the
         * listener during that inspection.
         */
        boolean ensureDatabase(@NonNull Session session);

        /**
         * This serves as afterInspect, so it runs at the end of each inspection that
         * ensureDatabase allowed, not only when the session ends.
         */
        void onSessionClosed(@NonNull Session session);

        // Called when the session is asked to stop, before it saves its final data.
        void onSessionReady(@NonNull Session session);

        void onSessionStop(@NonNull Session session);

        void onSessionTerminated(@NonNull Session session);

        void onSessionError(@NonNull Session session, @NonNull String message);

        /**
         * userData is the value the caller passed to addTorrent, which lets the outcome be matched
         * to its request.
         */
        void onTorrentAdded(@NonNull Session session, @NonNull InfoHash hash, long userData);

        void onTorrentAddFailed(@NonNull Session session, long userData);

        void onMetadataResolved(@NonNull Session session, @NonNull InfoHash hash);

        void onTorrentChecked(@NonNull Session session, @NonNull InfoHash hash);

        void onTorrentUpdated(@NonNull Session session, @NonNull InfoHash hash);

        void onTorrentError(@NonNull Session session, @NonNull InfoHash hash, @NonNull String message);

        /**
         * Despite its name, message receives the path that onMoved carries.
         */
        void onTorrentMoved(@NonNull Session session, @NonNull InfoHash hash, @NonNull String message);

        void onTorrentMoveError(@NonNull Session session, @NonNull InfoHash hash, @NonNull String message);

        void onTorrentRemoved(@NonNull Session session, @NonNull InfoHash hash);

        /**
         * Each default forwards its arguments unchanged. An implementer that overrides a
         * SessionMonitor method directly stops calls from reaching the matching name here.
         */
        @Override
        default boolean onThreadStart(@NonNull Session session) {
            return onSessionStart(session);
        }

        @Override
        default void onStep(@NonNull Session session, boolean flag) {
            onSessionStep(session, flag);
        }

        @Override
        default boolean shouldInspect(@NonNull Session session) {
            return ensureDatabase(session);
        }

        @Override
        default void afterInspect(@NonNull Session session) {
            onSessionClosed(session);
        }

        @Override
        default void onStopping(@NonNull Session session) {
            onSessionReady(session);
        }

        @Override
        default void onStop(@NonNull Session session) {
            onSessionStop(session);
        }

        @Override
        default void onTerminated(@NonNull Session session) {
            onSessionTerminated(session);
        }

        @Override
        default void onError(@NonNull Session session, @NonNull String message) {
            onSessionError(session, message);
        }

        @Override
        default void onAdded(@NonNull Session session, @NonNull InfoHash hash, long token) {
            onTorrentAdded(session, hash, token);
        }

        @Override
        default void onAddError(@NonNull Session session, long token) {
            onTorrentAddFailed(session, token);
        }

        @Override
        default void onMetadata(@NonNull Session session, @NonNull InfoHash hash) {
            onMetadataResolved(session, hash);
        }

        @Override
        default void onChecked(@NonNull Session session, @NonNull InfoHash hash) {
            onTorrentChecked(session, hash);
        }

        @Override
        default void onUpdated(@NonNull Session session, @NonNull InfoHash hash) {
            onTorrentUpdated(session, hash);
        }

        @Override
        default void onMoved(@NonNull Session session, @NonNull InfoHash hash, @NonNull String path) {
            onTorrentMoved(session, hash, path);
        }

        @Override
        default void onMoveError(@NonNull Session session, @NonNull InfoHash hash, @NonNull String message) {
            onTorrentMoveError(session, hash, message);
        }

        @Override
        default void onRemoved(@NonNull Session session, @NonNull InfoHash hash) {
            onTorrentRemoved(session, hash);
        }
    }

    public static boolean loadLibrary(@NonNull String libraryName) {
        return SessionHolder.loadLibrary(libraryName);
    }

    /**
     * @return true when the session opened and its thread started
     */
    public static boolean startCore(int firstOption, int secondOption, int thirdOption, @NonNull String libraryName, boolean flag, @NonNull String dataDir, @NonNull Listener listener) {
        // Returns true when Session.open returns a session. That session reports every monitor
        // callback to listener.
        return Session.open(firstOption, secondOption, thirdOption, libraryName, flag, dataDir, listener) != null;
    }

    public static void stopCore() {
        // The session is read once into a local, so the null check and the call use the same
        // object even if the holder changes in between. With no session, the call does nothing.
        Session session = SessionHolder.getSession();
        if (session != null) {
            session.close();
        }
    }

    /**
     * @return 0 when the add was queued; its outcome comes to Listener.onTorrentAdded or
     * onTorrentAddFailed with userData
     */
    public static int addTorrent(long userData, @Nullable InfoHash hash, @Nullable String spec, @Nullable String path, boolean sizeKnown, boolean paused) {
        Session session = SessionHolder.getSession();
        // Returns -1 with no session. Otherwise it returns whatever addTorrentAsync answers, where
        // 0 means the add was queued.
        return session == null ? -1 : session.addTorrentAsync(userData, hash, spec, path, sizeKnown, paused);
    }

    public static void pauseSession() {
        Session session = SessionHolder.getSession();
        if (session != null) {
            session.pauseSession();
        }
    }

    public static void resumeSession() {
        Session session = SessionHolder.getSession();
        if (session != null) {
            session.resumeSession();
        }
    }

    public static void listenOn(@NonNull String address) {
        Session session = SessionHolder.getSession();
        if (session != null) {
            session.listenOn(address);
        }
    }

    public static void pauseTorrent(@NonNull InfoHash hash) {
        Session session = SessionHolder.getSession();
        if (session != null) {
            session.pauseTorrent(hash);
        }
    }

    public static void resumeTorrent(@NonNull InfoHash hash) {
        Session session = SessionHolder.getSession();
        if (session != null) {
            session.resumeTorrent(hash);
        }
    }

    public static void removeTorrent(@NonNull InfoHash hash, boolean deleteData) {
        Session session = SessionHolder.getSession();
        if (session != null) {
            session.removeTorrent(hash, deleteData);
        }
    }

    public static boolean moveFileStorage(@NonNull InfoHash hash, @NonNull String folder) {
        Session session = SessionHolder.getSession();
        // Returns false both when no session runs and when moveTorrent refuses, and the caller
        // cannot tell the two apart.
        return session != null && session.moveTorrent(hash, folder);
    }

    public static void setAutoManageLimit(int limit) {
        Session session = SessionHolder.getSession();
        if (session != null) {
            session.setAutoManageLimit(limit);
        }
    }

    // The number of torrents that transfer at once, which the engine manages.
    public static void setTransferLimit(int limit) {
        // An alias of setAutoManageLimit with the same limit.
        setAutoManageLimit(limit);
    }

    public static void setDownloadLimit(int rate) {
        Session session = SessionHolder.getSession();
        if (session != null) {
            session.setDownloadRateLimit(rate);
        }
    }

    public static void setUploadLimit(int rate) {
        Session session = SessionHolder.getSession();
        if (session != null) {
            session.setUploadRateLimit(rate);
        }
    }

    public static void updateFilePriorities(@NonNull InfoHash hash, @NonNull int[] fileIndices, boolean wanted) {
        Session session = SessionHolder.getSession();
        if (session != null) {
            // A single wanted value applies to every index in fileIndices.
            session.includeFiles(hash, fileIndices, wanted);
        }
    }

    // Marks a file that the player streams, so the engine fetches it in order.
    public static void setFileFlag(@NonNull InfoHash hash, int fileIndex, boolean streaming) {
        Session session = SessionHolder.getSession();
        if (session != null) {
            session.streamFile(hash, fileIndex, streaming);
        }
    }

    // The same mark, set while an HTTP client streams the file.
    public static void setSocketConnectedNative(@NonNull InfoHash hash, int fileIndex, boolean connected) {
        // An alias: both paths call streamFile with the same hash and index, so whichever call
        // comes last sets the mark.
        setFileFlag(hash, fileIndex, connected);
    }

    public static int getTorrentCount() {
        Session session = SessionHolder.getSession();
        // With no session this returns 0, the same as a session holding no torrents.
        return session == null ? 0 : session.getTorrentCount();
    }

    @Nullable
    public static Torrent getTorrent(int index, boolean forceRefresh) {
        Session session = SessionHolder.getSession();
        // forceRefresh is passed through unchanged, and the answer is null with no session.
        return session == null ? null : session.getTorrent(index, forceRefresh);
    }

    @Nullable
    public static Torrent getTorrent(@NonNull InfoHash hash, boolean forceRefresh) {
        Session session = SessionHolder.getSession();
        return session == null ? null : session.getTorrent(hash, forceRefresh);
    }

    @Nullable
    public static Torrent findTorrentHandle(@NonNull InfoHash hash, boolean forceRefresh) {
        // An alias of getTorrent(hash, forceRefresh).
        return getTorrent(hash, forceRefresh);
    }

    @Nullable
    public static FileDesc getFileDesc(@NonNull InfoHash hash, int fileIndex, boolean forceRefresh) {
        Session session = SessionHolder.getSession();
        return session == null ? null : session.getFileDesc(hash, fileIndex, forceRefresh);
    }

    @Nullable
    public static FileDesc findFileDesc(@NonNull InfoHash hash, int fileIndex, boolean forceRefresh) {
        // An alias of getFileDesc.
        return getFileDesc(hash, fileIndex, forceRefresh);
    }

    @Nullable
    public static FileDesc findFileHandle(@NonNull InfoHash hash, int fileIndex, boolean forceRefresh) {
        // Also an alias of getFileDesc, so it returns the same description.
        return getFileDesc(hash, fileIndex, forceRefresh);
    }

    // The extensions of the files that are included, one each.
    @Nullable
    public static String[] getFileExtensions(@NonNull InfoHash hash) {
        Session session = SessionHolder.getSession();
        // Null with no session, otherwise the session's answer as it stands.
        return session == null ? null : session.getIncludedFileExtensions(hash);
    }

    @Nullable
    public static String getMagnetLink(@NonNull InfoHash hash) {
        Session session = SessionHolder.getSession();
        // Null with no session.
        return session == null ? null : session.makeMagnetLink(hash);
    }

    /**
     * Reads piece bytes from offset into buffer[0..length).
     *
     * @return the count read, or a negative code: -1 no session, -2 bad parameters, -3 failure,
     * -4 piece not downloaded yet
     */
    public static int nativeRead(@NonNull InfoHash hash, int piece, @NonNull byte[] buffer, int offset, int length) {
        Session session = SessionHolder.getSession();
        // -1 is the no-session code, and every other result, including the other negative codes,
        // comes from readPiece.
        return session == null ? -1 : session.readPiece(hash, piece, buffer, offset, length);
    }

    @Nullable
    public static String getExternalAddress() {
        Session session = SessionHolder.getSession();
        // Null with no session, otherwise the address the session reports.
        return session == null ? null : session.getExternalAddress();
    }
}
