/*
 * Keeps the process-wide music library built from the content database and reacts to player
 * updates. register() starts a MEDIALIB load. When that load reports a non-excluded audio item, a
 * MEDIA load follows. rebuildLibrary then regroups the MEDIA result into the shared PlaybackState
 * maps (tracks by id, entries by an "artist (album)" key, album sets by artist) and into the queue
 * list, which the search and lookup methods read. Player updates pass through onUpdate and
 * handlePlayerState, which use the PlaybackState mode and flags to choose what plays next through
 * the launcher created by initPlayerControls, so that method must run before any player update
 * arrives; release() undoes register().
 */
package app.media;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.ads.request.FileType;
import app.ads.request.MediaType2;
import app.base.BaseApplication;
import app.media2.ChangeListener;
import app.media2.ContentType;
import app.media2.MediaBucket;
import app.media2.MediaEntity;
import app.media2.MediaSection;
import app.media2.TorrentDatabase;
import app.player.PlayerListener;
import app.tabs.ExternalViewerLauncher;
import app.util2.Settings2;
import callback.BooleanListener;
import callback.PlaybackListener;
import callback.SelectionListener;
import com.brinodex.app.main.MainActivity;
import metrics.EventSnapshot;
import metrics.ScopeQuery;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;

public class MediaLibrary implements ChangeListener, PlayerListener {

    /**
     * Volatile so the double-checked locking in getInstance publishes a fully constructed instance
     * to other threads.
     */
    private static volatile MediaLibrary instance;

    /**
     * Lazily creates the single instance; the second null check inside the lock stops two threads
     * that both saw null from each creating one.
     */
    public static MediaLibrary getInstance() {
        if (instance == null) {
            synchronized (MediaLibrary.class) {
                if (instance == null) {
                    instance = new MediaLibrary();
                }
            }
        }
        return instance;
    }

    /**
     * Handle returned by TorrentDatabase.applyBatch for the outstanding MEDIA load; 0 means none
     * is pending, and the same value is handed back to reportChange on release.
     */
    private int pendingMediaRequest;
    /**
     * Same convention as pendingMediaRequest, for the MEDIALIB load started by register().
     */
    private int pendingLibraryRequest;

    private BooleanListener queueListener;
    private SelectionListener playbackListener;
    private PlaybackListener stateListener;

    /**
     * Id of the last audio bucket that triggered a MEDIA refresh; reset to 0 at the start of every
     * MEDIALIB load.
     */
    private long lastAudioId = 0;
    /**
     * Player position from the previous update that fell through to handlePlayerState; onUpdate
     * reads it before overwriting it, so it lags one update behind.
     */
    private int lastTrackIndex;

    /**
     * Stays null until initPlayerControls runs, yet onUpdate, handlePlayerState and
     * MediaUtils.playRandomTrack call methods on it.
     */
    private ExternalViewerLauncher playerControls;

    private MediaLibrary() {
    }

    @MainThread
    private void releaseMediaRequest() {
        // Only a nonzero handle is reported, and zeroing it lets requestMedia start a fresh load
        // afterwards.
        if (pendingMediaRequest != 0) {
            TorrentDatabase.reportChange(ContentType.MEDIA, pendingMediaRequest);
            pendingMediaRequest = 0;
        }
    }

    /**
     * Returns true when every id in newList also appears in oldList; ids found only in oldList do
     * not matter, and an empty newList gives true.
     */
    private boolean sameTracks(List<MediaEntity> oldList, List<MediaEntity> newList) {

        List<Long> ids = new ArrayList<>();
        for (MediaEntity track : oldList) {
            ids.add(track.getId());
        }
        for (MediaEntity track : newList) {
            if (ids.contains(track.getId())) {
                continue;
            }
            return false;
        }
        return true;
    }

    /**
     * Clears all three lookup maps before refilling them, so tracks and albums absent from
     * mediaList disappear, then replaces the queue with the new list.
     */
    private void rebuildLibrary(List<MediaEntity> mediaList) {
        PlaybackState.artistsByName.clear();
        PlaybackState.albumsByName.clear();
        PlaybackState.tracksById.clear();
        List<MediaEntity> tracks = new ArrayList<>();
        if (mediaList != null) {
            for (MediaEntity track : mediaList) {
                // Entries whose save path is exactly "<unknown>" are left out of both queue and
                // maps; all others go into the queue, but only AUDIO ones are indexed.
                if (!TextUtils.isEmpty(track.getSavePath()) && track.getSavePath().equals("<unknown>")) {
                    continue;
                }
                tracks.add(track);
                if (FileType.AUDIO.equals(track.getFileType())) {
                    Long trackId = track.getId();
                    String artist = track.getSavePath();
                    String album = track.getParentPath();
                    Integer disc = track.getFileNumber();
                    // Null or empty artist and album both become "", so a track with neither is
                    // grouped under the key " ()".
                    if (TextUtils.isEmpty(artist)) {
                        artist = "";
                    }
                    if (TextUtils.isEmpty(album)) {
                        album = "";
                    }

                    PlaybackState.tracksById.put(trackId, track);

                    // For artist "A" and album "B" the key is "A (B)"; findAlbum builds the same
                    // string inline and must stay in step with makeKey.
                    String key = makeKey(artist, album);
                    EventSnapshot artistEntry = PlaybackState.artistsByName.get(key);
                    // The first track seen for a key supplies the constructor values; later tracks
                    // with that key only add ids and possibly artwork.
                    if (artistEntry == null) {
                        artistEntry = new EventSnapshot(artist, track.getRowId(), track.getFlags(), album);
                        PlaybackState.artistsByName.put(key, artistEntry);
                    }
                    // The label is taken from the first track in the group with a non-empty local
                    // path and is not overwritten once set.
                    if (artistEntry.label == null) {
                        String artworkPath = track.getLocalPath();
                        if (!artworkPath.isEmpty()) {
                            artistEntry.label = artworkPath;
                        }
                    }
                    // Track ids are grouped per disc number in insertion order. Repeated ids
                    // collapse within a disc.
                    LinkedHashSet<Long> discTracks = artistEntry.eventsByLevel.get(disc);
                    if (discTracks == null) {
                        discTracks = new LinkedHashSet<>();
                        artistEntry.eventsByLevel.put(disc, discTracks);
                    }
                    discTracks.add(trackId);
                    // This map is keyed by artist alone and collects every album seen with that
                    // artist.
                    ScopeQuery artistItem = PlaybackState.albumsByName.get(artist);
                    if (artistItem == null) {
                        artistItem = new ScopeQuery(artist);
                        PlaybackState.albumsByName.put(artist, artistItem);
                    }
                    artistItem.names.add(album);
                }
            }
        }
        // needsRebuild ends up false only when the old queue is non-empty, the same length as the
        // new list, and lacks the id of at least one new track; every other case, including the
        // first load, passes true. Example: old ids [1,2] with new [1,3] gives false, while old
        // [1,2] with new [2,1] gives true.
        boolean needsRebuild = true;
        if (PlaybackState.queue != null && PlaybackState.queue.size() != 0 && PlaybackState.queue.size() == tracks.size() && !sameTracks(PlaybackState.queue, tracks)) {
            needsRebuild = false;
        }
        // Replaced only after the comparison above, because sameTracks reads the previous queue.
        PlaybackState.queue = tracks;
        if (queueListener != null) {
            queueListener.onChanged(needsRebuild);
        }
    }

    @MainThread
    private void requestMedia() {
        // At most one MEDIA load is in flight; a request made while one is pending is dropped
        // rather than queued.
        if (pendingMediaRequest == 0) {
            pendingMediaRequest = TorrentDatabase.applyBatch(ContentType.MEDIA, this, 311);
        }
    }

    /**
     * Static entry point that lets callers reach the private notifyPlayerChanged.
     */
    public static void dispatchPlayerChanged(MediaLibrary library, com.brinodex.app.playerservice.PlaybackState state) {
        library.notifyPlayerChanged(state);
    }

    @NonNull
    private String makeKey(@NonNull String artist, @NonNull String album) {
        return artist + " (" + album + ")";
    }

    /**
     * lastPosition is cleared only when a listener is set, so without one a pending id stays for
     * handlePlayerState to act on.
     */
    private void notifyPlayerChanged(com.brinodex.app.playerservice.PlaybackState reason) {
        if (playbackListener != null) {
            PlaybackState.lastPosition = 0L;
            playbackListener.onItemSelected(reason);
        }
    }

    private void processNewTracks(ContentType type, List<? extends MediaSection> entries) {
        // A MEDIALIB load only decides whether a MEDIA load is needed; a MEDIA load rebuilds the
        // library; other content types are ignored.
        if (ContentType.MEDIALIB.equals(type)) {
            // Resetting before the scan means any non-excluded audio bucket with a nonzero id
            // triggers the refresh; the loop stops at the first match, leaving lastAudioId at that
            // id.
            lastAudioId = 0;
            boolean shouldRefresh = false;
            for (MediaSection section : entries) {
                // Entries of a MEDIALIB load are expected to be MediaBucket instances.
                if (isNewAudioTrack((MediaBucket) section)) {
                    shouldRefresh = true;
                    break;
                }
            }
            if (shouldRefresh) {
                requestMedia();
            }
        } else if (ContentType.MEDIA.equals(type)) {
            // The raw List cast hands the entries to rebuildLibrary as MediaEntity items.
            rebuildLibrary((List) entries);
        }
    }

    /**
     * True only for an AUDIO kind whose id differs from lastAudioId and that is not excluded, and
     * it records that id as a side effect.
     */
    private boolean isNewAudioTrack(@NonNull MediaBucket entity) {
        if (MediaType2.AUDIO.equals(entity.getKind())) {
            long entityId = entity.getId();
            if (lastAudioId != entityId && !entity.isExcluded()) {
                lastAudioId = entityId;
                return true;
            }
        }
        return false;
    }

    public void setPlaybackListener(SelectionListener listener) {
        playbackListener = listener;
    }

    public void setQueueListener(BooleanListener listener) {
        queueListener = listener;
    }

    public void setStateListener(PlaybackListener listener) {
        stateListener = listener;
    }

    /**
     * Reports both pending handles back and zeroes them, then empties the queue list in place so
     * any other holder of the same list also sees it empty, and finally stops receiving player
     * updates.
     */
    @MainThread
    public void release() {
        if (pendingLibraryRequest != 0) {
            TorrentDatabase.reportChange(ContentType.MEDIALIB, pendingLibraryRequest);
            pendingLibraryRequest = 0;
        }
        releaseMediaRequest();
        if (queueListener != null) {
            // The queue is cleared only when a queue listener is registered; without one the last
            // queue stays in PlaybackState.
            if (PlaybackState.queue != null) {
                PlaybackState.queue.clear();
                PlaybackState.queue = null;
            }
            queueListener = null;
        }
        BaseApplication.playerState.removeListener(this);
    }

    /**
     * The first call starts a MEDIALIB load; a call while that handle is still nonzero asks for a
     * MEDIA load instead. Each call also passes this object to addListener.
     */
    @MainThread
    public void register() {
        if (pendingLibraryRequest == 0) {
            pendingLibraryRequest = TorrentDatabase.applyBatch(ContentType.MEDIALIB, this, 311);
        } else {
            requestMedia();
        }
        BaseApplication.playerState.addListener(this);
    }

    public PlaybackListener getStateListener() {
        return stateListener;
    }

    public BooleanListener getQueueListener() {
        return queueListener;
    }

    public SelectionListener getPlaybackListener() {
        return playbackListener;
    }

    /**
     * Checks run in a fixed order and the first match returns: autoAdvance ignores the update, a
     * set repeatEnabled flag is consumed, a seekable paused state replays with the previous index
     * plus one, and only otherwise is the position recorded and the state handled.
     */
    @Override
    public void onUpdate(@NonNull com.brinodex.app.playerservice.PlaybackState state, @Nullable MediaEntity[] tracks) {

        if (PlaybackState.autoAdvance) {
            return;
        }

        // The flag is cleared here, so only one update takes this branch per setting; it replays
        // albumId and restores the repeat mode to the index stored by the previous update.
        if (PlaybackState.repeatEnabled) {
            PlaybackState.repeatEnabled = false;
            getPlayerControls().notifyFinished(PlaybackState.albumId);
            BaseApplication.playerState.setRepeatMode(lastTrackIndex);
            return;
        }

        // Example: if the previous update left lastTrackIndex at 3, a seekable paused state
        // replays albumId and passes 4 to setRepeatMode.
        if (state.canSeek() && PlaybackState.paused) {
            getPlayerControls().notifyFinished(PlaybackState.albumId);
            BaseApplication.playerState.setRepeatMode(lastTrackIndex + 1);
            return;
        }

        // Stored before handling so the repeat branches of the next update see this position.
        lastTrackIndex = state.position;
        handlePlayerState(state);
    }

    @Nullable
    public EventSnapshot getAlbum(@NonNull String key) {
        return PlaybackState.artistsByName.get(key);
    }

    @Nullable
    public EventSnapshot getAlbumByArtist(@NonNull String name, @NonNull String album) {
        // getAlbum expects the combined key; this builds it from the two parts.
        return getAlbum(makeKey(name, album));
    }

    public EventSnapshot findAlbum(@NonNull String name, @NonNull String album) {
        String key = name + " (" + album + ")";
        return PlaybackState.artistsByName.get(key);
    }

    /**
     * Tracks come back in getIds order; ids missing from tracksById, for instance ones dropped by
     * a later rebuild, are skipped.
     */
    public List<MediaEntity> getTracksOf(EventSnapshot mediaListing) {
        ArrayList<MediaEntity> result = new ArrayList<>();
        for (Long trackId : mediaListing.getIds()) {
            long id = trackId;
            MediaEntity content = PlaybackState.tracksById.get(id);
            if (content != null) {
                result.add(content);
            }
        }
        return result;
    }

    public ExternalViewerLauncher getPlayerControls() {
        return playerControls;
    }

    /**
     * A null or empty search returns every entry; otherwise the match is a case-sensitive
     * substring test on name or type. The returned list is new, so changing it leaves the map
     * untouched.
     */
    @MainThread
    @NonNull
    public List<EventSnapshot> searchAlbums(@Nullable String search) {
        List<EventSnapshot> albums = new ArrayList<>();
        if (TextUtils.isEmpty(search)) {
            albums.addAll(PlaybackState.artistsByName.values());
            return albums;
        }
        for (EventSnapshot album : PlaybackState.artistsByName.values()) {
            if (album.name.contains(search) || album.type.contains(search)) {
                albums.add(album);
            }
        }
        return albums;
    }

    /**
     * Same rules as searchAlbums, matched on packageName only.
     */
    @NonNull
    public List<ScopeQuery> searchArtists(@Nullable String search) {
        List<ScopeQuery> artists = new ArrayList<>();
        if (TextUtils.isEmpty(search)) {
            artists.addAll(PlaybackState.albumsByName.values());
            return artists;
        }
        for (ScopeQuery artist : PlaybackState.albumsByName.values()) {
            if (artist.packageName.contains(search)) {
                artists.add(artist);
            }
        }
        return artists;
    }

    @MainThread
    @NonNull
    public List<MediaEntity> searchTracks(@Nullable String search) {
        List<MediaEntity> allTracks = new ArrayList<>();
        if (TextUtils.isEmpty(search)) {
            allTracks.addAll(PlaybackState.tracksById.values());
            return allTracks;
        }
        for (MediaEntity track : PlaybackState.tracksById.values()) {
            if (track.getMediaName().contains(search)) {
                allTracks.add(track);
            }
        }
        return allTracks;
    }

    @MainThread
    public MediaEntity[] getTracks() {
        return BaseApplication.playerState.getVideos();
    }

    @MainThread
    @Nullable
    public MediaEntity getTrackById(long id) {
        return PlaybackState.tracksById.get(id);
    }

    /**
     * Decides the next action from the PlaybackState mode and flags; each early return sends one
     * id to notifyFinished or plays a random track and skips the bookkeeping below.
     */
    public void handlePlayerState(com.brinodex.app.playerservice.PlaybackState state) {
        // A nonzero lastPosition holds an id to return to: when the player reports another video
        // and nothing is prepared, that id is replayed once and then cleared.
        if (PlaybackState.lastPosition != 0 && PlaybackState.lastPosition != state.videoId && !PlaybackState.prepared) {
            getPlayerControls().notifyFinished(PlaybackState.lastPosition);
            PlaybackState.lastPosition = 0;
            return;
        }
        // Mode 2, which MediaUtils draws with the repeat-one resources, replays the current track
        // when the player can advance, or when position is at least getSeedCount() - 1 while still
        // on albumId. Example: seed count 5 and position 4 give 4 >= 4, so it replays.
        if (PlaybackState.currentIndex == 2) {
            if (state.canNext() && PlaybackState.currentTrack != null) {
                getPlayerControls().notifyFinished(PlaybackState.currentTrack.getId());
                return;
            }
            if (PlaybackState.currentTrack != null && PlaybackState.currentTrack.getSeedCount() != 0 && state.position >= PlaybackState.currentTrack.getSeedCount() - 1 && state.videoId == PlaybackState.albumId) {
                getPlayerControls().notifyFinished(PlaybackState.currentTrack.getId());
                return;
            }
        }
        // Mode 1, drawn with the shuffle resources, uses the same two conditions but plays a
        // random track instead.
        if (PlaybackState.currentIndex == 1) {
            if (state.canNext()) {
                MediaUtils.playRandomTrack();
                return;
            }
            if (PlaybackState.currentTrack != null && PlaybackState.currentTrack.getSeedCount() != 0 && state.position >= PlaybackState.currentTrack.getSeedCount() - 1 && state.videoId == PlaybackState.albumId) {
                MediaUtils.playRandomTrack();
                return;
            }
        }
        // Outside mode 2, a prepared track whose id differs from the stored current id is saved,
        // and both prepared and lastPosition are reset.
        if (PlaybackState.prepared && Settings2.currentTrackId.read(BaseApplication.getAppContext()).longValue() != state.videoId && PlaybackState.currentIndex != 2) {
            Settings2.currentTrackId.write(BaseApplication.getAppContext(), state.videoId);
            PlaybackState.prepared = false;
            if (PlaybackState.lastPosition != 0) {
                PlaybackState.lastPosition = 0;
            }
        }
        // Computed before albumId is overwritten; the stored current id is rewritten only when the
        // video changed.
        boolean shouldResetUi = PlaybackState.albumId != state.videoId;
        PlaybackState.albumId = state.videoId;
        // Every update reaching this point offers the id to the recent list, which ignores ids
        // already present.
        MediaUtils.saveRecentSongId(BaseApplication.getAppContext(), PlaybackState.albumId);
        if (shouldResetUi) {
            persistCurrentId();
        }
        // Playback handling is posted to the main looper, so it runs after this call returns even
        // when already on the main thread.
        new Handler(Looper.getMainLooper()).post(new PlayTrackTask(this, state));
    }

    public void initPlayerControls(MainActivity activity) {
        playerControls = new ExternalViewerLauncher(activity);
    }

    /**
     * These ChangeListener overrides only defer to the interface defaults; onItemsLoaded is the
     * one callback that does work here.
     */
    @Override
    public void onTypeCleared(ContentType type) {
        ChangeListener.super.onTypeCleared(type);
    }

    @Override
    public void onItemAdded(ContentType type, long id) {
        ChangeListener.super.onItemAdded(type, id);
    }

    @Override
    public void onItemRemoved(ContentType type, long id) {
        ChangeListener.super.onItemRemoved(type, id);
    }

    @Override
    public void onItemsLoaded(@NonNull ContentType type, @NonNull List<? extends MediaSection> items) {
        processNewTracks(type, items);
    }

    @Override
    public void onItemsChanged(ContentType type, Collection ids) {
        ChangeListener.super.onItemsChanged(type, ids);
    }

    @Override
    public void onSectionAdded(MediaSection item) {
        ChangeListener.super.onSectionAdded(item);
    }

    @Override
    public void onItemUpdated(ContentType type, long id) {
        ChangeListener.super.onItemUpdated(type, id);
    }

    @Override
    public void onSectionUpdated(MediaSection item) {
        ChangeListener.super.onSectionUpdated(item);
    }

    /**
     * Writes albumId, so it only carries a real track id after handlePlayerState has set it.
     */
    public void persistCurrentId() {
        Settings2.currentTrackId.write(BaseApplication.getAppContext(), PlaybackState.albumId);
    }
}
