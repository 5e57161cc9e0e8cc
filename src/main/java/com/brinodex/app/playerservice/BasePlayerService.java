/*
 * Keeps a playback queue of media entries and drives the playback session from it. Worker-thread
 * commands in handleCommand look tracks up in the database, add them to the PlaybackQueue and seek
 * the player to their window. Main-thread callbacks turn the same queue into file-backed media
 * sources, notification text and media descriptions. Each window or position change passes through
 * onPlaybackChanged, which builds a new PlaybackState and, when asked to notify and something
 * changed, pushes it with the queue to the registered listeners. Worker-thread changes reach the
 * handler as posted runnables, and several entry points do nothing unless canSkipBackward()
 * returns true.
 */
package com.brinodex.app.playerservice;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.text.TextUtils;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import app.ads.request.AlbumArtLoader;
import app.ads.request.FileUtils;
import app.ads.request.StorageLocations;
import com.google.android.exoplayer2.upstream.FileDataSource;
import app.main.MainController;
import app.media2.MediaEntity;
import app.media2.TorrentDatabase;
import com.google.android.exoplayer2.ui.PlayerNotificationManager;

import app.player.PlayerListener;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import app.routing.VisibilityTracker;

import com.brinodex.app.main.MainActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;

abstract class BasePlayerService extends PlaybackSessionController {

    /**
     * Listeners that receive state and queue updates; insertion order fixes the notification
     * order, and the set drops repeat registrations, so addListener and removeListener act only on
     * real changes.
     */
    private final LinkedHashSet<PlayerListener> listeners = new LinkedHashSet<>();
    /**
     * One adapter instance is handed to the notification manager by createSessionActivity; it
     * resolves the current track through this service's queue.
     */
    private final NotificationInfoProvider notificationProvider = new NotificationInfoProvider();
    /**
     * Backs both the track list sent to listeners and the window lookups, because getTrackAt and
     * onPlaybackChanged index its array with player window indices.
     */
    private final PlaybackQueue playlistStore = new PlaybackQueue();

    protected BasePlayerService(@NonNull PlayerService service) {
        super(service, false);
    }

    public static void refreshPlayback(BasePlayerService player) {
        player.playCurrent();
    }

    public static void refreshSession(BasePlayerService player) {
        player.updateSession();
    }

    private void playCurrent() {
        notifyPlaybackChanged(true);
    }

    @MainThread
    @Override
    protected PlayerNotificationManager.MediaDescriptionAdapter createSessionActivity(@NonNull Context context) {
        return notificationProvider;
    }

    /**
     * Skips the reload when getService() returns null.
     */
    private void updateSession() {
        PlayerService service = getService();
        if (service != null) {
            loadMediaItems(service);
        }
    }

    @Override
    @MainThread
    protected void onPlaybackChanged(boolean forceNotify, boolean refreshQueue) {
        PlaybackState state0 = currentState();
        app.player.PlaybackState state = getPlayState();
        int activeIndex = getCurrentWindow();
        boolean canShuffle = state0.shuffle;
        boolean canPrevious;
        boolean canSeek;
        long currentId;
        int skipCount;

        // Video sessions, negative window indices and indices past the queue carry no track, so
        // the state gets id 0, both flags off and position 0.
        if (activeIndex >= 0 && !isVideoSession()) {
            MediaEntity[] tracks = getPlaylistArray();
            if (tracks != null && activeIndex < tracks.length) {
                MediaEntity track = tracks[activeIndex];
                currentId = track.getId();
                // canPrevious is true only on the first entry and canSeek only on the last; e.g.
                // index 2 of a 3-track queue gives canPrevious false and canSeek true.
                canPrevious = activeIndex == 0;
                canSeek = activeIndex == tracks.length - 1;
                // The position is clamped to track.getSeedCount() when that is positive, e.g. 250
                // with a seed count of 180 yields 180. With no positive seed count and a positive
                // position, a positive player duration is handed to applyTrackDuration so the
                // subclass can record it.
                skipCount = getCurrentSeconds();
                if (skipCount >= 0) {
                    int seedCount = track.getSeedCount();
                    if (seedCount > 0) {
                        skipCount = Math.min(skipCount, seedCount);
                    } else if (skipCount > 0) {
                        int duration = getDuration();
                        if (duration > 0) {
                            applyTrackDuration(currentId, duration);
                        }
                    }
                } else {
                    // Negative positions are stored as 0.
                    skipCount = 0;
                }
            } else {
                currentId = 0;
                canPrevious = canSeek = false;
                skipCount = 0;
            }
        } else {
            currentId = 0;
            canSeek = canPrevious = false;
            skipCount = 0;
        }

        PlaybackState newState = new PlaybackState(
                currentId, canPrevious, canSeek,
                skipCount, canShuffle, state);
        // updateState reports whether the state differs, so an unchanged state reaches listeners
        // only when refreshQueue asks for the queue to be resent.
        boolean stateChanged = updateState(newState);
        if (forceNotify && (refreshQueue || stateChanged) && !isVideoSession()) {
            // The queue array is sent only when refreshQueue is set; otherwise listeners receive
            // null for it.
            MediaEntity[] tracks = refreshQueue ? getPlaylistArray() : null;
            for (PlayerListener listener : listeners) {
                listener.onUpdate(newState, tracks);
            }
        }
    }

    @Override
    @WorkerThread
    protected void scheduleResume() {
        PlaybackState state = currentState();
        // When the state reports canSeek() or canNext(), the entry with the current videoId is
        // replayed through playTrack2 (only while active) instead of delegating to the superclass
        // resume.
        if (state.canSeek() || state.canNext()) {
            if (canSkipBackward()) {
                MediaEntity track = playlistStore.getTrackById(state.videoId);
                if (track != null) {
                    playTrack2(track);
                }
            }
        } else {
            super.scheduleResume();
        }
    }

    /**
     * Runs on a worker thread, so the follow-up work is deferred to the handler as a
     * ResetTaskRunnable.
     */
    @WorkerThread
    private void postNotificationUpdate() {
        postOnHandler(new ResetTaskRunnable(this));
    }

    /**
     * shuffleTracks runs only when shuffle is on; an inactive service skips both the reshuffle and
     * the posted update.
     */
    @WorkerThread
    private void updateTrackAndNotify(long trackId, boolean shuffle) {
        if (!canSkipBackward()) return;
        if (shuffle) {
            playlistStore.shuffleTracks(trackId);
        }
        postNotificationUpdate();
    }

    @WorkerThread
    void reloadPlaylist() {
        playlistStore.refreshTracks();
        postNotificationUpdate();
    }

    /**
     * Wraps a single track so it takes the same add-then-reshuffle path as batch adds.
     */
    @WorkerThread
    private void enqueueTrack(@NonNull MediaEntity track) {
        ArrayList<MediaEntity> tracks = new ArrayList<>();
        tracks.add(track);
        enqueueTracks(tracks);
    }

    @WorkerThread
    private void enqueueTracks(@NonNull ArrayList<MediaEntity> tracks) {
        playlistStore.addTracks(tracks);
        // The state is read after the new entries are added, so shuffleTracks gets the playing
        // track's id with the enlarged queue.
        PlaybackState state = currentState();
        updateTrackAndNotify(state.videoId, state.shuffle);
    }

    /**
     * Returns null rather than throwing for negative indices, a null queue or indices past the
     * end; e.g. index 3 in a 3-track queue gives null.
     */
    @Nullable
    private MediaEntity getTrackAt(int windowIndex) {
        if (windowIndex < 0) return null;
        MediaEntity[] tracks = getPlaylistArray();
        if (tracks == null) return null;
        return windowIndex < tracks.length ? tracks[windowIndex] : null;
    }

    @Nullable
    private MediaEntity getTrackForItem(Player mediaItem) {
        return getTrackAt(mediaItem.getCurrentMediaItemIndex());
    }

    /**
     * Reapplies the queue order with the id and shuffle flag from snapshotState(), only while
     * active.
     */
    @WorkerThread
    private void toggleShuffle() {
        if (canSkipBackward()) {
            PlaybackState state = snapshotState();
            updateTrackAndNotify(state.videoId, state.shuffle);
        }
    }

    /**
     * A track that is absent from the queue or has an empty hash cannot be played, so the reason
     * is logged and playback is stopped. Otherwise the dismissal tracker is notified, the queue
     * change is announced and the player seeks to the track's window at position 0. The window
     * comes from the queue, so callers must enqueue a track before playing it.
     */
    @WorkerThread
    private void playTrack2(@NonNull MediaEntity track) {
        long trackId = track.getId();
        int windowIndex = playlistStore.indexOfTrack(trackId);
        if (windowIndex < 0) {
            logInfo("playTrack(): #" + trackId + " not found in playlist storage");
            scheduleStop();
        } else if (TextUtils.isEmpty(track.getHash())) {
            logInfo("playTrack(): #" + trackId + " [" + windowIndex + "] has no local path");
            scheduleStop();
        } else {
            VisibilityTracker.notifyDismissed();
            onQueueItemChanged(track);
            scheduleSeek(windowIndex, 0);
        }
    }

    @WorkerThread
    void handleCommand(@NonNull PlayerServiceAction videoAction, @NonNull Bundle args) {
        // Every command is ignored while canSkipBackward() is false.
        if (!canSkipBackward()) return;
        switch (videoAction) {
            case PLAY_TRACKS: {
                // Ids not found in the database are skipped, and the first found track plays only
                // after all are enqueued; e.g. ids {5, 9, 12} with 9 missing queue 5 and 12 and
                // play 5.
                long[] trackIds = args.getLongArray(PlayerService.KEY_TRACK_IDS);
                if (trackIds != null && trackIds.length > 0) {
                    TorrentDatabase database = TorrentDatabase.getInstance();
                    ArrayList<MediaEntity> tracks = new ArrayList<>();
                    if (database != null) {
                        for (long trackId : trackIds) {
                            MediaEntity track = database.mediaTable.findById(trackId);
                            if (track != null) {
                                tracks.add(track);
                            }
                        }
                        // Each non-null getInstance() result is paired with one decRefCount()
                        // after the lookups finish.
                        database.decRefCount();
                    }
                    if (!tracks.isEmpty()) {
                        enqueueTracks(tracks);
                        playTrack2(tracks.get(0));
                    }
                }
                break;
            }
            case PLAY_TRACK: {
                MediaEntity track = null;
                // Id 0 counts as absent, so no database lookup is made.
                long trackId = args.getLong(PlayerService.KEY_TRACK_ID, 0L);
                if (trackId != 0) {
                    TorrentDatabase database = TorrentDatabase.getInstance();
                    if (database != null) {
                        track = database.mediaTable.findById(trackId);
                        database.decRefCount();
                    }
                }
                if (track != null) {
                    int trackIndex = playlistStore.indexOfTrack(trackId);
                    // A track that is already queued is not added again, so the queue gets no
                    // duplicate entry.
                    if (trackIndex == -1) {
                        enqueueTrack(track);
                    }
                    playTrack2(track);
                }
                break;
            }
            case JUMP_TO: {
                // JUMP_TO plays only tracks already in the queue; the database is not consulted.
                long playlistId = args.getLong(PlayerService.KEY_PLAYLIST_ID, 0L);
                MediaEntity track = playlistStore.getTrackById(playlistId);
                if (track != null) {
                    playTrack2(track);
                }
                break;
            }
            case TOGGLE_SHUFFLE:
                toggleShuffle();
                break;
            case CLEAR_TRACKS:
                playlistStore.clearQueue();
                scheduleStop();
                postUpdate();
                break;
            case PAUSE:
                scheduleNext();
                break;
            case RESUME:
                scheduleResume();
                break;
            case PREVIOUS:
                schedulePause();
                break;
            case NEXT:
                scheduleSkip();
                break;
            case SEEK: {
                // A missing seek time arrives as -1 and is passed on unchanged.
                int seconds = args.getInt(PlayerService.KEY_SEEK_TIME, -1);
                scheduleSetSkip(seconds);
                break;
            }
            case _UPDATE_TRACK_DURATION: {
                long trackId = args.getLong(PlayerService.KEY_TRACK_ID, 0L);
                int duration = args.getInt(PlayerService.KEY_DURATION, -1);
                // Listeners are refreshed only when updateTrackRating reports that a queued entry
                // changed.
                if (playlistStore.updateTrackRating(trackId, duration)) {
                    postUpdate();
                }
                break;
            }
        }
    }

    /**
     * Called from onPlaybackChanged on the main thread with the player's duration, when the
     * current track has no positive seed count and playback has a positive position.
     */
    protected abstract void applyTrackDuration(long trackId, int seconds);

    /**
     * Supplies the notification's title, texts, tap intent and artwork, each resolved from the
     * player's current window through getTrackForItem.
     */
    class NotificationInfoProvider implements PlayerNotificationManager.MediaDescriptionAdapter {

        /**
         * Passes a loaded image to the notification only if it still belongs to the request: track
         * ids are compared for per-track art, album ids otherwise.
         */
        public static void onArtworkLoaded(
                boolean isAlbumArt,
                long trackId, long albumId, PlayerNotificationManager.BitmapCallback callback,
                long trackId2, long albumId2,
                Bitmap image) {
            notifyArtworkIfMatching(isAlbumArt, trackId, albumId, callback, trackId2, albumId2, image);
        }

        private static void notifyArtworkIfMatching(
                boolean isAlbumArt,
                long trackId, long albumId, PlayerNotificationManager.BitmapCallback callback,
                long trackId2, long albumId2,
                Bitmap image) {
            // e.g. a request for track 7 whose image arrives tagged with track 8 is dropped.
            if (isAlbumArt ? trackId2 == trackId : albumId2 == albumId) {
                callback.onBitmap(image);
            }
        }

        @Override
        @Nullable
        public Bitmap getCurrentLargeIcon(Player mediaItem, PlayerNotificationManager.BitmapCallback callback) {
            // With no track at the current window there is no icon. A row id of 0 selects
            // loadWithFallback, which also receives the local file; otherwise loadAlbumArt is
            // used. The returned bitmap is whatever the loader gives at once, while ArtworkTarget
            // carries the ids and callback so a bitmap delivered later can be matched.
            MediaEntity track = getTrackForItem(mediaItem);
            if (track == null) {
                return null;
            }
            long trackId = track.getId();
            long albumId = track.getRowId();
            boolean isAlbumArt = albumId == 0;
            ArtworkTarget target = new ArtworkTarget(isAlbumArt, trackId, albumId, callback);
            return isAlbumArt ?
                    AlbumArtLoader.loadWithFallback(trackId, albumId, track.getLocalFile(), target) :
                    AlbumArtLoader.loadAlbumArt(trackId, albumId, target);
        }

        @Override
        @Nullable
        public PendingIntent createCurrentContentIntent(Player item) {
            PlayerService service = getService();
            // Tapping the notification opens MainActivity with the queue extra set;
            // FLAG_UPDATE_CURRENT replaces the extras of a matching existing PendingIntent.
            Intent intent = new Intent(service, MainActivity.class);
            intent.putExtra(MainController.SHOW_QUEUE_EXTRA, true);
            return PendingIntent.getActivity(service, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT |
                            PendingIntent.FLAG_IMMUTABLE);
        }

        @Override
        @Nullable
        public String getCurrentContentText(Player mediaItem) {
            MediaEntity track = getTrackForItem(mediaItem);
            return track == null ? null :
                    track.getSavePath();
        }

        @Override
        @Nullable
        public String getCurrentSubText(Player mediaItem) {
            MediaEntity track = getTrackForItem(mediaItem);
            return track == null ? null :
                    track.getParentPath();
        }

        @Override
        public String getCurrentContentTitle(Player mediaItem) {
            MediaEntity track = getTrackForItem(mediaItem);
            // The title falls back to an empty string, while the other texts may be null.
            return track == null ? "" : track.getMediaName();
        }
    }

    MediaEntity[] getPlaylistArray() {
        return playlistStore.getTracks();
    }

    /**
     * Media ids take the form track_<id>, with track_0 when there is no track. Artwork is
     * requested without a target, so only a bitmap returned at once is attached, both as the icon
     * and in the extras.
     */
    private @NonNull
    MediaDescriptionCompat createMediaDescription(@Nullable MediaEntity track) {
        MediaDescriptionCompat.Builder builder = new MediaDescriptionCompat.Builder();
        Bitmap bitmap = null;
        if (track == null) {
            builder.setMediaId("track_0");
        } else {
            long playlistId = track.getId();
            long albumId = track.getRowId();
            bitmap = albumId == 0 ?
                    AlbumArtLoader.loadWithFallback(playlistId, albumId, track.getLocalFile(), null) :
                    AlbumArtLoader.loadAlbumArt(playlistId, albumId, null);
            builder.setMediaId("track_" + playlistId);
            builder.setTitle(track.getMediaName());
        }
        if (bitmap != null) {
            Bundle extras = new Bundle();
            extras.putParcelable(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, bitmap);
            extras.putParcelable(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON, bitmap);
            builder.setIconBitmap(bitmap);
            builder.setExtras(extras);
        }
        return builder.build();
    }

    @Override
    @MainThread
    protected @NonNull
    MediaDescriptionCompat createMediaDescription(int windowIndex, @Nullable Object windowTag) {
        // The window tag holds the track id set in getMediaItems, so it is looked up first; the
        // window index is used only when no tag or no queued track matches.
        MediaEntity track = null;
        if (windowTag != null) {
            long trackId = (long) windowTag;
            track = playlistStore.getTrackById(trackId);
        }
        MediaEntity track2 = track != null ? track : getTrackAt(windowIndex);
        return createMediaDescription(track2);
    }

    @MainThread
    void removeListener(@NonNull PlayerListener listener) {
        // Progress tracking stops once the last registered listener is removed, and only while
        // active.
        if (listeners.remove(listener) && listeners.isEmpty()) {
            if (canSkipBackward()) {
                stopProgressTracking();
            }
        }
    }

    @MainThread
    void addListener(@NonNull PlayerListener listener) {
        // A new listener gets the current state and queue at once instead of waiting for the next
        // change, and progress tracking starts.
        if (listeners.add(listener) && canSkipBackward()) {
            listener.onUpdate(currentState(), getPlaylistArray());
            startProgressTracking();
        }
    }

    @MainThread
    boolean prepare() {
        // Progress tracking starts after a successful initialisation only if a listener is
        // registered.
        boolean prepared = initializePlayer(true);
        if (prepared && !listeners.isEmpty()) {
            startProgressTracking();
        }
        return prepared;
    }

    @WorkerThread
    void postUpdate() {
        // PrepareTaskRunnable is posted only while active.
        runIfActive(new PrepareTaskRunnable(this));
    }

    @WorkerThread
    private void runIfActive(@NonNull Runnable action) {
        if (canSkipBackward()) {
            postOnHandler(action);
        }
    }

    @Override
    @MainThread
    protected Collection<MediaSource> getMediaItems(@NonNull Context context) {
        ArrayList<StorageLocations.StorageLocation> locations = StorageLocations.getLocations();
        ArrayList<MediaSource> mediaSources = new ArrayList<>();
        FileDataSource.Factory fileDataSourceFactory = new FileDataSource.Factory();
        MediaEntity[] tracks = getPlaylistArray();
        if (tracks != null) {
            for (MediaEntity track : tracks) {
                if (track.isComplete()) continue;
                String trackPath = track.getHash();
                String trackTag = track.getTag();
                File trackFile = null;
                // A non-empty tag names a storage location by uuid, compared case-insensitively;
                // without a tag the hash is resolved through FileUtils.findFile.
                if (!trackTag.isEmpty()) {
                    // only the first location with a matching id is checked
                    for (StorageLocations.StorageLocation location : locations) {
                        if (trackTag.equalsIgnoreCase(location.uuid)) {
                            trackFile = new File(location.dir, trackPath);
                            if (FileUtils.exists(trackFile)) {
                                break;
                            }
                            // A file missing at the matching location leaves the track without a
                            // file, and no other location is tried.
                            trackFile = null;
                            break;
                        }
                    }
                } else {
                    trackFile = FileUtils.findFile(trackPath);
                }
                if (trackFile != null) {
                    // A failure while building one source is logged, and only that track is left
                    // out.
                    try {
                        Uri uri = Uri.fromFile(trackFile);
                        MediaItem mediaItem = new MediaItem.Builder().setUri(uri).setTag(track.getId()).build();
                        MediaSource mediaSource = new ProgressiveMediaSource.Factory(fileDataSourceFactory).createMediaSource(mediaItem);
                        mediaSources.add(mediaSource);
                    } catch (Exception error) {
                        logWarning(error);
                    }
                }
            }
        }
        return mediaSources;
    }
}
