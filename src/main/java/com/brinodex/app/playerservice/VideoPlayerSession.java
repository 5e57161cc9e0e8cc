/*
 * Plays a single video on top of the PlaybackSessionController base, either a file streamed out of
 * a torrent or a plain URI, and passes player events to PlaybackCallbacks listeners.
 * setupVideoSession must run first: it records the torrent, file index, URI and remote flag, and
 * it picks the data source factory that getMediaItems later uses to build the one media source.
 * Player events are posted through postOnHandler and delivered to a copy of the listener set, so
 * callbacks run without the lock and may add or remove listeners. handleVideoAction resolves the
 * library entry for the current video on a worker thread, and SessionCallbacks reads that entry to
 * fill the media notification. The current video is guarded by this object's lock and the listener
 * set by its own.
 */
package com.brinodex.app.playerservice;

import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.media.MediaDescriptionCompat;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.brinodex.app.video.activity.VideoPlayerActivity;
import com.brinodex.btlib.model.FileDesc;

import app.ads.request.AlbumArtLoader;
import app.ads.request.InfoHash;
import app.ads.request.Logger2;
import app.ads.request.MediaType2;
import app.ads.request.Taggable;

import core.NativeBridge;

import app.media2.MediaEntity;
import app.media2.MediaSection;
import app.media2.TorrentDatabase;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.ui.PlayerNotificationManager;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSource;

import app.media3.ExtractorProvider;
import app.player.PlaybackCallbacks;
import app.player.FileActionTask;
import player.VideoSessionHost;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.LinkedList;

abstract class VideoPlayerSession
        extends PlaybackSessionController
        implements VideoSessionHost {

    /**
     * One shared adapter, returned by every createSessionActivity call.
     */
    private final SessionCallbacks mediaSessionCallbacks = new SessionCallbacks();
    /**
     * Guarded by its own monitor; insertion order decides delivery order and duplicates are
     * ignored.
     */
    private final LinkedHashSet<PlaybackCallbacks> listeners = new LinkedHashSet<>();

    /**
     * torrent and source are written by setupVideoSession; currentVideo is set by
     * handleVideoAction and read under this object's lock.
     */
    private InfoHash torrent;
    private Uri source;
    private MediaEntity currentVideo;

    /**
     * Either the torrent factory or a DefaultDataSource.Factory, chosen by setupVideoSession and
     * cleared in onPlayerReleased.
     */
    @Nullable
    private DataSource.Factory mediaSourceFactory;

    /**
     * Set only when a local torrent file is streamed. Its presence is what hasVideoPlayer reports,
     * and it also supplies the buffer percent and the buffering flag.
     */
    @Nullable
    private TorrentDataSource.TorrentDataSourceFactory videoPlayer;

    /**
     * -1 until setupVideoSession copies the requested file index.
     */
    private int fileIndex = -1;

    /**
     * Copied from the task's initialFlag; it decides whether a torrent is streamed and which
     * library entries handleVideoAction accepts.
     */
    private boolean remote;

    protected VideoPlayerSession(@NonNull PlayerService service) {
        super(service, true);
    }

    /**
     * Static entries that reach the private notify methods from other classes, as
     * NotifyStartedRunnable does; dispatchPlayStateChanged ends in onCodecChanged and
     * dispatchTrackChange in onPlayStarted.
     */
    public static void dispatchStarted(VideoPlayerSession session) {
        session.notifyStarted();
    }

    public static void dispatchTrackChange(VideoPlayerSession session, Format prevMedia, Format newMedia) {
        session.notifyTrackChange(prevMedia, newMedia);
    }

    public static void dispatchPlayStateChanged(VideoPlayerSession session, boolean prevPlaying,
                                                Format prevMedia, boolean newPlaying, Format newMedia) {
        session.notifyPlayStateChanged(prevPlaying, prevMedia, newPlaying, newMedia);
    }

    private MediaEntity getCurrentVideo() {
        synchronized (this) {
            return currentVideo;
        }
    }

    @NonNull
    private MediaDescriptionCompat buildMediaDescription(@Nullable MediaEntity video) {
        // The art is loaded with no callback, so the description gets an icon only if
        // loadWithFallback returns a bitmap right away.
        Bitmap bitmap = null;
        final MediaDescriptionCompat.Builder builder = new MediaDescriptionCompat.Builder();
        if (video == null) {
            // The media id is "video_" plus the entity id, so id 42 gives "video_42"; with no
            // video it is "video_0".
            builder.setMediaId("video_0");
        } else {
            final long songId = video.getId();
            bitmap = AlbumArtLoader.loadWithFallback(0L, 0L, video.getLocalFile(), null);

            builder.setMediaId("video_" + songId);
            builder.setTitle(video.getMediaName());
        }
        if (bitmap != null) {
            // Both metadata keys carry the same bitmap, and extras are set only when one was
            // loaded.
            final Bundle extras = new Bundle();
            extras.putParcelable("android.media.metadata.ALBUM_ART", bitmap);
            extras.putParcelable("android.media.metadata.DISPLAY_ICON", bitmap);

            builder.setIconBitmap(bitmap);
            builder.setExtras(extras);
        }
        return builder.build();
    }

    private void setCurrentVideo(@Nullable MediaEntity video) {
        synchronized (this) {
            currentVideo = video;
        }
    }

    private Collection<PlaybackCallbacks> getListenersSnapshot() {
        synchronized (listeners) {
            // Copied under the lock so listeners are called without holding it and can add or
            // remove themselves while being notified.
            return new LinkedList<>(listeners);
        }
    }

    @Nullable
    private MediaEntity getVideoAt(int window) {
        // The session holds one media source, so only window 0 maps to the current video; window
        // 1, for example, gives null.
        return window == 0 ? getCurrentVideo() : null;
    }

    @Nullable
    private MediaEntity getVideoFor(Player request) {
        return getVideoAt(request.getCurrentMediaItemIndex());
    }

    private void notifyPlayStateChanged(boolean prevPlaying, Format prevMedia,
                                        boolean newPlaying, Format newMedia) {
        for (final PlaybackCallbacks listener: getListenersSnapshot()) {
            listener.onCodecChanged(prevPlaying, prevMedia, newPlaying, newMedia);
        }
    }

    private void notifyPlayerEvent(PlaybackException event) {
        // ERROR_CODE_BEHIND_LIVE_WINDOW is handed to the listeners as a flag
        final boolean behindLiveWindow = (event.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW);
        for (final PlaybackCallbacks listener: getListenersSnapshot()) {
            listener.onError(event, behindLiveWindow);
        }
    }

    private void notifyStarted() {
        for (final PlaybackCallbacks callback: getListenersSnapshot()) {
            callback.onStarted();
        }
    }

    private void notifyTrackChange(Format prevMedia, Format newMedia) {
        for (final PlaybackCallbacks listener: getListenersSnapshot()) {
            listener.onPlayStarted(prevMedia, newMedia);
        }
    }

    @MainThread
    void addListener(@NonNull PlaybackCallbacks listener) {
        final boolean flag;
        synchronized (listeners) {
            // A listener that is already present gets nothing more.
            flag = listeners.add(listener);
        }
        // While playing, a new listener gets the current state at once and progress tracking is
        // started.
        if (flag && isPlayingNow()) {
            listener.onStateChanged(currentState());
            startProgressTracking();
        }
    }

    /**
     * Every state except STATE_ENDED updates the torrent source's buffering flag, which is on only for
     * STATE_BUFFERING.
     */
    @Override
    public void onPlaybackStateChanged(int state) {
        super.onPlaybackStateChanged(state);
        if (state != Player.STATE_ENDED) {
            // The field is read once so the null check and the call use the same reference.
            final TorrentDataSource.TorrentDataSourceFactory player = videoPlayer;
            if (player != null) {
                player.setBuffering(state == Player.STATE_BUFFERING);
            }
        }
    }

    @Override
    @MainThread
    protected void onPlaybackChanged(boolean listenerChanged, boolean force) {
        PlaybackState currentState = currentState();
        app.player.PlaybackState playbackStatus = getPlayState();
        int windowIndex = getCurrentWindow();

        // Shuffle is carried over from the previous state; everything else is rebuilt from the
        // player.
        boolean shuffle = currentState.shuffle;
        final MediaEntity video = getVideoAt(windowIndex);
        long videoId = 0;
        boolean hasVideo = false;
        int contentPosition = 0;
        if (video != null) {
            videoId = video.getId();
            hasVideo = true;
            // Negative positions become 0. With a positive seed count the position is capped by
            // it, so seed count 120 and position 130 give 120.
            contentPosition = getCurrentSeconds();
            if (contentPosition >= 0) {
                final int seedCount = video.getSeedCount();
                if (seedCount > 0) {
                    if (contentPosition > seedCount) {
                        contentPosition = seedCount;
                    }
                } else if (contentPosition > 0) {
                    final int videoDuration = getDuration();
                    if (videoDuration > 0) {
                        seekVideo(videoId, videoDuration);
                    }
                }
            } else {
                contentPosition = 0;
            }
        }
        // hasVideo and isVideoLoaded get the same value here.
        currentState = new PlaybackState(videoId, hasVideo, hasVideo, contentPosition, shuffle,
                playbackStatus
                );
        boolean ready = updateState(currentState);
        // Listeners hear about the new state only when listenerChanged is set and either force is
        // set or updateState returned true.
        if (listenerChanged && (force || ready)) {
            for (PlaybackCallbacks listener : getListenersSnapshot()) {
                listener.onStateChanged(currentState);
            }
        }
    }

    @Override
    public void onRenderedFirstFrame() {
        // The start notice goes through postOnHandler, so listeners get onStarted there rather
        // than inside the player callback.
        postOnHandler(new NotifyStartedRunnable(this));
    }

    @Override
    @MainThread
    protected PlayerNotificationManager.MediaDescriptionAdapter createSessionActivity(@NonNull Context context) {
        return mediaSessionCallbacks;
    }

    @Override
    @MainThread
    @NonNull
    protected MediaDescriptionCompat createMediaDescription(int position, @Nullable Object tag) {
        return buildMediaDescription(getVideoAt(position));
    }

    /**
     * Returns exactly one source: the torrent stream URI when a torrent factory exists, otherwise
     * the plain source URI. It is built with whichever factory setupVideoSession picked.
     */
    @Override
    @MainThread
    protected Collection<MediaSource> getMediaItems(@NonNull Context context) {
        final Uri address = hasVideoPlayer() ?
                TorrentDataSource.buildUri(torrent, fileIndex) : source;
        final MediaItem mediaItem = new MediaItem.Builder().setUri(address).build();
        // Expects setupVideoSession to have succeeded, since mediaSourceFactory is null before
        // that and after onPlayerReleased.
        final MediaSource mediaSource =
                new ProgressiveMediaSource.Factory(mediaSourceFactory, new ExtractorProvider()).createMediaSource(mediaItem);
        ArrayList<MediaSource> items = new ArrayList<>();
        items.add(mediaSource);
        return items;
    }

    @MainThread
    int getRendererState() {
        // URI playback has no torrent factory and reports 0.
        return videoPlayer != null ? videoPlayer.getBufferPercent() : 0;
    }

    @WorkerThread
    void handleVideoAction(@NonNull PlayerServiceAction action, @NonNull Bundle data) {
        String errorMessage = null;
        // Only _DETERMINE_VIDEO is acted on, and only while playing; every other action returns
        // without effect.
        if (isPlayingNow() && PlayerServiceAction._DETERMINE_VIDEO.equals(action)) {
            final TorrentDatabase db = TorrentDatabase.getInstance();
            if (db == null) {
                errorMessage = "failed to access db";
            } else {
                MediaSection dao = remote ? db.mediaLibTable.sectionFor(MediaType2.VIDEO) :
                        db.mediaLibTable.sectionFor(MediaType2.VIDEO);
                if (dao == null) {
                    errorMessage = "failed to access medialib dao";
                } else {
                    // A torrent's entry is looked up by section, torrent and file index first; a
                    // local session then falls back to the URI's path.
                    final long groupId = dao.getId();
                    MediaEntity entity = null;
                    if (torrent != null) {
                        entity = db.mediaTable.findByParentHashAndFile(groupId, torrent, fileIndex);
                    }
                    if (entity == null) {
                        if (remote) {
                            errorMessage = "remote video uri playback currently unsupported";
                        } else {
                            final Uri uri = source;
                            if (uri == null) {
                                errorMessage = "expected a video uri";
                            } else {
                                String filePath = uri.getPath();
                                if (filePath == null) {
                                    errorMessage = "expected local file path";
                                } else {
                                    entity = db.mediaTable.findByParentAndPath(groupId, filePath);
                                }
                            }
                        }
                    }
                    if (entity == null) {
                        errorMessage = "video entity not found";
                    } else {
                        // The entry is taken only when isComplete() equals remote. For example, a
                        // local session that finds an entry whose isComplete() is true keeps the
                        // old current video and logs the mismatch.
                        boolean match = entity.isComplete() == remote;
                        if (match) {
                            setCurrentVideo(entity);
                        } else {
                            errorMessage = remote ?
                                    "found local torrent video but expected remote" :
                                    "found remote torrent video but expected local";
                        }
                    }
                }
                // Released after every lookup path, successful or not, once an instance was
                // obtained.
                db.decRefCount();
            }
            if (errorMessage != null) {
                // Failures are only logged, and currentVideo keeps its previous value.
                logInfo(errorMessage);
            }
        }
    }

    @MainThread
    boolean hasVideoPlayer() {
        return videoPlayer != null;
    }

    boolean setupVideoSession(@NonNull FileActionTask params) {
        final Context context = params.context;
        String errorMessage = null;
        boolean valid = false;
        boolean local = false;
        FileDesc desc = null;

        // The task's values are stored before validation, so they stay set even when false is
        // returned.
        fileIndex = params.position;
        remote = params.initialFlag;
        torrent = params.parcel;
        source = params.uri;
        // Without a torrent, a URI alone is enough and is played through the default factory.
        if (torrent == null || torrent.isEmpty()) {
            if (source == null) {
                errorMessage = "no torrent or URI";
            } else {
                valid = true;
            }
        } else if (fileIndex < 0) {
            errorMessage = "no file";
        } else if (remote) {
            valid = true;
        } else {
            final FileDesc fd = NativeBridge.findFileDesc(torrent, fileIndex, false);
            if (fd == null) {
                // A missing file description is still valid when a URI was given, and that URI is
                // then played instead.
                if (source != null) {
                    valid = true;
                } else {
                    errorMessage = "file desc not found";
                }
            } else {
                desc = fd;
                valid = true;
                // the torrent file is only streamed when no uri was given
                local = source == null;
            }
        }
        if (valid) {
            final DefaultBandwidthMeter config = new DefaultBandwidthMeter.Builder(context).build();
            // Only here is the torrent factory made: the file flag is set, the factory serves as
            // both videoPlayer and mediaSourceFactory, and the task receives the file description.
            if (local) {
                NativeBridge.setFileFlag(torrent, fileIndex, true);
                videoPlayer = new TorrentDataSource.TorrentDataSourceFactory(
                        params.listener, torrent, fileIndex, config, params.onDone);
                mediaSourceFactory = videoPlayer;
                params.handle(desc);
            } else {
                // Every other valid case reads the URI through a DefaultDataSource.Factory and
                // leaves videoPlayer unset.
                mediaSourceFactory = new DefaultDataSource.Factory(context);
            }
        } else {
            logInfo("setupVideoSession(): " + errorMessage);
        }
        // False means nothing playable was found and the reason was logged.
        return valid;
    }

    @Override
    public void onPlayerError(@NonNull PlaybackException event) {
        super.onPlayerError(event);
        final PlaybackException localRef = event;
        // The base handles the error first; listeners get it later through postOnHandler, with the
        // behind-live-window flag worked out in notifyPlayerEvent.
        postOnHandler(() -> notifyPlayerEvent(localRef));
    }

    @MainThread
    boolean attachListener(@NonNull PlaybackCallbacks listener, boolean wasNowPlaying) {
        synchronized (listeners) {
            // Added before initializePlayer runs, so the listener is already in the set while the
            // player starts.
            listeners.add(listener);
        }
        boolean playing = initializePlayer(wasNowPlaying);
        // Progress tracking starts only when initializePlayer reports playing and the set still
        // holds a listener; the result is returned unchanged.
        if (playing) {
            boolean hasListeners;
            synchronized (listeners) {
                hasListeners = !listeners.isEmpty();
            }
            if (hasListeners) {
                startProgressTracking();
            }
        }
        return playing;
    }

    @MainThread
    void removeListener(@NonNull PlaybackCallbacks listener) {
        boolean stopTracking;
        synchronized (listeners) {
            // Tracking stops only when this call removed the last listener and the player is
            // playing; removing an unknown listener does nothing.
            stopTracking = listeners.remove(listener) && listeners.isEmpty();
        }
        if (stopTracking && isPlayingNow()) {
            stopProgressTracking();
        }
    }

    /**
     * Called from onPlaybackChanged with a video's id and the player duration when its seed count
     * is not positive and the position is past 0.
     */
    protected abstract void seekVideo(long videoId, int position);

    @Override
    protected void onTrackSelectionChanged(
            boolean trackIsActive, @Nullable Format oldTrack,
            boolean trackIsPlaying, @Nullable Format newTrack) {
        // Track selection changes are posted to the handler as a runnable rather than reported
        // inside the player callback.
        final TrackSelectionRunnable runnable = new TrackSelectionRunnable(this,
                trackIsActive, oldTrack,
                trackIsPlaying, newTrack);
        postOnHandler(runnable);
    }

    @Override
    protected void onPlayerReleased(@Nullable Player request) {
        // Undoes the file flag set in setupVideoSession, which only happens when a torrent
        // factory was created. Both factories are cleared before the base release.
        if (hasVideoPlayer() && torrent != null) {
            NativeBridge.setFileFlag(torrent, fileIndex, false);
        }
        mediaSourceFactory = null;
        videoPlayer = null;
        super.onPlayerReleased(request);
    }

    @Override
    protected void onMetadataChanged(@Nullable Format oldFormat, @Nullable Format newFormat) {
        // Metadata changes also reach listeners through postOnHandler.
        final MetadataChangedRunnable runnable = new MetadataChangedRunnable(this, oldFormat, newFormat);
        postOnHandler(runnable);
    }

    /**
     * Fills the media notification from the library entry for the player's window and forwards art
     * that loads later. With no entry, the title is an empty string and the other texts and the
     * icon are null.
     */
    class SessionCallbacks implements Taggable, PlayerNotificationManager.MediaDescriptionAdapter {

        private static void deliverBitmap(
                long requestKey, PlayerNotificationManager.BitmapCallback imageCallback, long key, long resourceKey,
                Bitmap bmp) {
            // A bitmap is passed on only when the loader's id matches the adapter key; otherwise
            // it is dropped.
            if (key == requestKey) {
                imageCallback.onBitmap(bmp);
            }
        }

        /**
         * Public entry used by BitmapCallbackAdapter.onLoaded.
         */
        public static void onBitmapLoaded(
                long requestKey, PlayerNotificationManager.BitmapCallback imageCallback, long key, long resourceKey,
                Bitmap bmp) {
            deliverBitmap(requestKey, imageCallback, key, resourceKey, bmp);
        }

        @Override
        @Nullable
        public PendingIntent createCurrentContentIntent(@NonNull Player request) {
            final PlayerService service = getService();
            if (service == null) {
                // No intent is built while no service is attached.
                return null;
            }
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and refreshes its
            // extras; an explicit mutability flag such as FLAG_IMMUTABLE is required when
            // targeting Android 12 or later.
            return PendingIntent.getActivity(service, 0,
                    VideoPlayerActivity.createIntent(service),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }

        @Override
        @Nullable
        public Bitmap getCurrentLargeIcon(@NonNull Player request, @NonNull PlayerNotificationManager.BitmapCallback imageCallback) {
            final MediaEntity video = getVideoFor(request);
            if (video == null) {
                return null;
            }
            final BitmapCallbackAdapter adapter = new BitmapCallbackAdapter(0L, imageCallback);
            // A bitmap returned now is shown directly; one delivered later reaches imageCallback
            // through the adapter with key 0.
            return AlbumArtLoader.loadWithFallback(0L, 0L, video.getLocalFile(), adapter);
        }

        @Override
        @Nullable
        public String getCurrentSubText(@NonNull Player request) {
            final MediaEntity video = getVideoFor(request);
            // The subtext shows the entry's parent path and the content text its save path.
            return video == null ? null : video.getParentPath();
        }

        @Override
        public String getCurrentContentTitle(@NonNull Player request) {
            final MediaEntity video = getVideoFor(request);
            return video == null ? "" : video.getMediaName();
        }

        @Override
        @Nullable
        public String getCurrentContentText(@NonNull Player request) {
            final MediaEntity video = getVideoFor(request);
            return video == null ? null : video.getSavePath();
        }

        @Override
        public String tag() {
            return Logger2.tagOf(this);
        }
    }
}
