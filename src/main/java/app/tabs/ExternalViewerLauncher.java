/*
 * Opens torrent files and URIs for the held MainActivity, in the in-app video player, through the
 * audio player state or in an outside viewer app. openFileEntry and openSavedItem choose a route
 * per entry: remote torrents, entries that report a size, and entries without one each take a
 * different branch. Video goes through openVideoPlayer, audio through playAudio, and other types
 * reach startExternalViewer. startExternalViewer builds an ACTION_VIEW intent and starts it only
 * if some app resolves it, showing a toast on the activity otherwise. playAudio looks the file up
 * in TorrentDatabase and points the global PlaybackState at its media item.
 */
package app.tabs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brinodex.app.BTFileProvider;
import com.brinodex.app.main.MainActivity;
import com.brinodex.app.torrent.activity.TorrentDetailActivity;
import com.brinodex.app.video.activity.VideoPlayerActivity;
import com.safedk.android.utils.Logger;

import app.ads.request.FileType;
import app.ads.request.FileUtils;
import app.ads.request.InfoHash;
import app.ads.request.Logger2;
import app.ads.request.MediaType2;
import app.ads.request.Taggable;
import app.base.AppResourceIds;
import app.base.BaseApplication;
import app.http.HttpServer;
import app.media.PlaybackState;
import app.media2.CursorReader;
import app.media2.FileEntry;
import app.media2.MediaSection;
import app.media2.TorrentDatabase;
import app.media2.TorrentEntity;
import app.util2.Settings2;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/**
 * Utility class to open external viewer app.
 */
public class ExternalViewerLauncher implements Taggable {

    /**
     * Serves as the context for starting viewers, querying the package manager, showing toasts and
     * reading the seen list. It also receives playback intents when the parent is a MainActivity.
     */
    @NonNull
    private final MainActivity mainActivity;

    public ExternalViewerLauncher(@NonNull MainActivity activity) {
        this.mainActivity = activity;
    }

    /**
     * The three logging methods go through Logger2 with this object as source, and tag() supplies
     * the tag.
     */
    public void logInfo(String s) {
        Logger2.logDebug(this, s);
    }

    public void logWarning(String s) {
        Logger2.logError(this, s);
    }

    public void logException(Throwable e2) {
        Logger2.logErrorThrowable(this, e2);
    }

    public void notifyStatus(long albumId) {
        BaseApplication.playerState.playVideo(albumId);
    }

    /**
     * Picks the starter by the parent's runtime type and returns whether the chosen activity
     * accepted the playback intent.
     */
    public boolean openVideoPlayer(Activity parent, @NonNull String relativePath, @NonNull InfoHash infoHash, int index, long fileLength, @Nullable Uri uri, boolean remote) {
        if (parent instanceof MainActivity) {
            // The intent is built with parent as its context but handed to the held mainActivity,
            // not to parent.
            return mainActivity.handleIntentLinks(
                    VideoPlayerActivity.createPlaybackIntent(parent, relativePath, infoHash, index, fileLength, uri, remote));
        }
        if (parent instanceof TorrentDetailActivity) {
            return ((TorrentDetailActivity) parent).startExternalIntent(
                    VideoPlayerActivity.createPlaybackIntent(parent, relativePath, infoHash, index, fileLength, uri, remote));
        }
        // For any other activity type nothing is started.
        return false;
    }

    /**
     * A null localFile passes a null URI on to the player intent, and a non-null one becomes a
     * file-scheme URI.
     */
    public void openLocalFile(Activity parent, @NonNull String relativePath, @NonNull InfoHash infoHash, int index, long fileLength, @Nullable File localFile, boolean remote) {
        Uri uri = null;
        if (localFile != null) {
            uri = Uri.fromFile(localFile);
        }
        openVideoPlayer(parent, relativePath, infoHash, index, fileLength, uri, remote);
    }

    public void openUri(@NonNull Uri uri) {
        String scheme = uri.getScheme();
        if (TextUtils.isEmpty(scheme) || "file".equals(scheme)) {
            String path = uri.getPath();
            if (!TextUtils.isEmpty(path)) {
                openPath(path);
                return;
            }
            return;
        }
        openWithMime(uri);
    }

    /**
     * Wraps the path in a BTFileProvider content URI and sets no MIME type, so the intent carries
     * only data.
     */
    private void openPath(@NonNull String path) {
        startExternalViewer(BTFileProvider.getContentUri(path), null);
    }

    /**
     * Returns the start result so that openSavedItem can mark the item viewed only on success. A
     * URI with no last segment is sent with no type.
     */
    private boolean openWithMime(@NonNull Uri uri) {
        String lastSegment = uri.getLastPathSegment();
        return startExternalViewer(uri, lastSegment == null ? null : FileType.getMimeType(lastSegment));
    }

    /**
     * Routes one file of a torrent. The index passed on is the entry's tier and the length is its
     * size. These are the same values later used by playAudio and by HttpServer.makeUri.
     */
    public void openFileEntry(Activity parent, @NonNull TorrentEntity torrent, @NonNull FileEntry entry) {
        InfoHash infoHash = torrent.getHash();
        int index = entry.getTier();
        long size = entry.getLength();

        FileType fileType = entry.getFileType();
        boolean isAudio = (fileType == FileType.AUDIO);
        boolean isVideo = (fileType == FileType.VIDEO);

        // For remote torrents, a null URI shows the remote-torrent toast instead of opening
        // anything.
        if (torrent.isRemote()) {
            Uri uri = buildFileUri(torrent, entry);
            if (uri == null) {
                mainActivity.showToastRes(AppResourceIds.remoteTorrentMessage);
            } else if (isVideo) {
                openVideoPlayer(parent, entry.getPath(), infoHash, index, size, uri, true);
            } else {
                startExternalViewer(uri, FileType.getMimeType(entry.getFileName()));
            }
        } else {
            File localFile = CursorReader.resolveFile(torrent, entry);
            // With a size reported but no file on disk, the call does nothing and gives no
            // feedback.
            if (entry.hasSize()) {
                if (FileUtils.exists(localFile)) {
                    if (isAudio) {
                        playAudio(infoHash, index);
                    } else if (isVideo) {
                        openLocalFile(parent, entry.getPath(), infoHash, index, size, localFile, false);
                    } else {
                        openPath(localFile.getAbsolutePath());
                    }
                }
            } else if (localFile != null) {
                // Without a size but with a resolved file, video opens the player with a null URI.
                // Other types get a URI from HttpServer.makeUri, built from the hash, the path's
                // extension and the index.
                String ext = FileType.getExtension(entry.getPath());
                if (isVideo) {
                    openLocalFile(parent, entry.getPath(), infoHash, index, size, null, false);
                } else {
                    Uri uri = HttpServer.makeUri(infoHash, ext, index);
                    if (uri != null) {
                        openWithMime(uri);
                    }
                }
            }
        }
    }

    /**
     * Like openFileEntry but with no media routing: every local item goes to an outside viewer,
     * and remote torrents only get the toast.
     */
    public void openSavedItem(@NonNull TorrentEntity torrent, @NonNull FileEntry entry) {
        if (torrent.isRemote()) {
            mainActivity.showToastRes(AppResourceIds.remoteTorrentMessage);
        } else {
            File file = CursorReader.resolveFile(torrent, entry);
            if (entry.hasSize()) {
                if (FileUtils.exists(file)) {
                    openPath(file.getAbsolutePath());
                }
            } else if (file != null && entry.getRank() > 0) {
                // This branch runs only when the entry has no size, a file resolves, and getRank()
                // is positive.
                String ext = FileType.getExtension(entry.getPath());
                int index = entry.getTier();
                Uri uri = HttpServer.makeUri(torrent.getHash(), ext, index);
                // The seen list is updated only when a viewer actually started.
                if (uri != null && openWithMime(uri)) {
                    markViewed(torrent);
                }
            }
        }
    }

    /**
     * Finds the audio library item for the file and moves the player state to it. If the torrent,
     * entry, file, audio section or media item is missing, nothing changes.
     */
    public void playAudio(@NonNull InfoHash infoHash, int index) {
        TorrentDatabase database = TorrentDatabase.getInstance();
        // Returning here is the only path that skips decRefCount.
        if (database == null) {
            return;
        }
        TorrentEntity torrent = database.torrentTable.findTorrentByHash(infoHash);
        FileEntry entry = (torrent == null) ? null : database.fileTable.findFile(torrent.getId(), index);
        File file = (entry == null) ? null : CursorReader.resolveFile(torrent, entry);
        if (FileUtils.exists(file)) {
            MediaSection section = database.mediaLibTable.sectionFor(MediaType2.AUDIO);
            if (section != null) {
                long libraryId = section.getId();
                // Local torrents are matched by hash and file index, and remote ones by the file's
                // absolute path.
                MediaSection items = !torrent.isRemote() ? database.mediaTable.findByParentHashAndFile(libraryId, infoHash, index)
                    : database.mediaTable.findByParentAndPath(libraryId, file.getAbsolutePath());
                if (items != null) {
                    // Auto-advance is turned off and the player is paused before the album id is
                    // set and notifyFinished seeks the player to it.
                    PlaybackState.autoAdvance = false;
                    PlaybackState.setPaused(true);
                    PlaybackState.albumId = items.getId();
                    notifyFinished(items.getId());
                }
            }
        }
        // Runs on every path past the null check, whether or not a match was found.
        database.decRefCount();
    }

    /**
     * Adds the torrent's media row to the seen list that the video list reads, once.
     */
    private void markViewed(@NonNull TorrentEntity torrent) {
        // The seen list is one comma-separated string. With seen "4,7", an id of "9" becomes
        // "4,7,9". Because the string is split and whole items are compared, an id of "7" leaves
        // it unchanged and "17" would not count as present.
        final String id = String.valueOf(torrent.getFileId());
        final String seen = Settings2.videoSeeList.read(mainActivity);
        if (TextUtils.isEmpty(seen)) {
            Settings2.videoSeeList.write(mainActivity, id);
        } else if (!Arrays.asList(seen.split(",")).contains(id)) {
            Settings2.videoSeeList.write(mainActivity, seen + "," + id);
        }
    }

    @Deprecated
    private int countViewers(@NonNull Intent intent) {
        PackageManager pm = mainActivity.getPackageManager();
        List<ResolveInfo> viewerList = pm.queryIntentActivities(intent, 65536);
        return viewerList.size();
    }

    /**
     * Returns true only when startActivity returned without throwing. A null URI is logged and
     * gives false without a toast.
     */
    public boolean startExternalViewer(Uri uri, String mimeType) {
        boolean isStarted = false;

        if (uri == null) {
            logWarning("startExternalContentViewer(): uri is null");
        } else {
            Intent intent = new Intent();
            // The viewer is launched in its own task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // This lets the receiving app read the provider content URIs that openPath produces.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setAction(Intent.ACTION_VIEW);
            // The normalize variants lowercase the scheme and the MIME type, so intent filters
            // match regardless of case.
            if (mimeType == null) {
                intent.setDataAndNormalize(uri);
            } else {
                intent.setDataAndTypeAndNormalize(uri, mimeType);
            }

            // Checking for a resolving app first means that, when none exists, the user sees the
            // no-viewer toast instead of reaching startActivity.
            int viewerCount = countViewers(intent);
            if (viewerCount > 0) {
                try {
                    logInfo("startExternalContentViewer() starting activity, URI: " + uri.toString());
                    ExternalViewerLauncher.safedk_Context_startActivity_97cb3195734cf5c9cc3418feeafa6dd6(mainActivity, intent);
                    isStarted = true;
                    logInfo("startExternalContentViewer() started activity");
                } catch (Exception e) {
                    logException(e);
                    mainActivity.showToastRes(AppResourceIds.viewerStartFailedMessage);
                }
            } else {
                mainActivity.showToastRes(AppResourceIds.noViewerMessage);
            }
        }
        return isStarted;
    }

    @Nullable
    private static Uri buildFileUri(@NonNull TorrentEntity torrent, @NonNull FileEntry entry) {
        return null;
    }

    public void notifyRemoved(@NonNull long[] albumId) {
        BaseApplication.playerState.setQueue(albumId);
    }

    /**
     * Seeks the shared player state to the album id, as playAudio does after choosing an item.
     */
    public void notifyFinished(long albumId) {
        BaseApplication.playerState.seekTo(albumId);
    }

    @Override
    public String tag() {
        return Logger2.tagOf(this);
    }

    /**
     * Writes a fixed debug line through the imported Logger, then starts the activity. A null
     * intent returns without starting anything.
     */
    public static void safedk_Context_startActivity_97cb3195734cf5c9cc3418feeafa6dd6(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        context.startActivity(intent);
    }
}
