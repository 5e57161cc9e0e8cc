/*
 * Owns one ExoPlayer playing a ConcatenatingMediaSource, and the MediaSessionCompat,
 * MediaSessionConnector and PlayerNotificationManager attached to it, for either a video or an
 * audio session. Subclasses supply the media sources, the notification adapter and the per-item
 * descriptions. initializePlayer and releasePlayer each take effect only on a real start or stop,
 * because both go through setStarted. Worker threads reach the player only through the schedule
 * methods, which post small Runnables to a Handler on the constructing thread's looper; those
 * Runnables call back in through the static bridge methods. The started flag and the PlaybackState
 * snapshot are read and written under this object's lock, and player events funnel into
 * notifyPlaybackChanged and then into the subclass's onPlaybackChanged.
 */
package com.brinodex.app.playerservice;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.session.MediaSessionCompat;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.google.android.exoplayer2.ui.PlayerView;

import app.ads.request.InfoHash;
import app.ads.request.Logger2;
import app.ads.request.Taggable;
import app.media2.MediaEntity;
import app.util2.ImportFileTask;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DeviceInfo;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.MediaMetadata;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector;
import com.google.android.exoplayer2.ext.mediasession.TimelineQueueNavigator;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.source.ConcatenatingMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.ui.PlayerNotificationManager;
import com.google.android.exoplayer2.video.VideoSize;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.List;

abstract class PlaybackSessionController implements Taggable, Player.Listener {

    /**
     * Fixed at construction; it picks the session tag and the notification id, and canSkipBackward
     * turns it down for video sessions.
     */
    private final boolean isVideo;

    @NonNull
    private final String sessionTag;

    /**
     * Weak, so getService can return null; every caller checks for null before using the service.
     */
    private final WeakReference<PlayerService> serviceRef;

    private MediaSessionCompat mediaSession;
    private ConcatenatingMediaSource player;
    private MediaSessionConnector mediaSessionConnector;
    private PlayerNotificationManager mediaSessionManager;
    private ExoPlayer exoPlayer;
    private MappingTrackSelector trackSelector;

    /**
     * Bound to the looper of the thread that runs the constructor, so every posted Runnable and
     * every position tick runs on that thread.
     */
    private final Handler handler = new Handler(Looper.myLooper());

    /**
     * Guarded by this object's lock, because isPlayingNow can be called from any thread;
     * setStarted is the only writer.
     */
    private boolean isStarted;
    /**
     * True from createMediaSession until releaseMediaSession; it keeps a second createMediaSession
     * call from building a second session.
     */
    private boolean isSessionActive;
    /**
     * Set by pauseSession and cleared by resumeSession; while it is true, refreshSession does
     * nothing and pauseSession will not run again.
     */
    private boolean isActive;
    /**
     * Records whether pauseSession itself paused playback, so resumeSession resumes only in that
     * case.
     */
    private boolean isPausedBySystem;
    /**
     * Guards the self-reposting position loop so that at most one chain of positionUpdater posts
     * runs at a time.
     */
    private boolean isProgressTracking;

    /**
     * Replaced only under the lock, in updateState and snapshotState, and read under the lock in
     * currentState.
     */
    @NonNull
    private PlaybackState playbackState = new PlaybackState();

    /**
     * A single instance, so stopProgressTracking can remove the exact Runnable that updatePosition
     * keeps reposting.
     */
    private final Runnable positionUpdater = new PositionUpdateRunnable(this);

    private Tracks currentTracks;

    /**
     * Written in onPlayerError and cleared only by initializePlayer and releasePlayer; while it is
     * set, onIsPlayingChanged skips onMetadataChanged.
     */
    private PlaybackException lastError;

    /**
     * Wall-clock time in milliseconds of the last notifyPlaybackChanged call; 0 means no
     * notification has gone out yet.
     */
    private long lastUpdateTime = 0L;

    /**
     * The tag becomes the MediaSessionCompat tag in createMediaSession.
     */
    protected PlaybackSessionController(@NonNull PlayerService service, boolean isVideo) {
        serviceRef = new WeakReference<>(service);
        this.isVideo = isVideo;
        sessionTag = isVideo ? "video_session" : "audio_session";
    }

    /**
     * Sets the flag and reports whether it actually flipped, in one locked step; for example, two
     * initializePlayer calls in a row get true and then false, so the second call builds nothing.
     */
    private boolean setStarted(boolean started) {
        boolean changed;
        synchronized (this) {
            changed = isStarted != started;
            isStarted = started;
        }
        return changed;
    }

    /**
     * Builds the notification manager, the session and the connector, then attaches the current
     * ExoPlayer to the notification manager and the connector. The isSessionActive check makes
     * repeated calls do nothing until releaseMediaSession runs.
     */
    @MainThread
    private void createMediaSession(@NonNull final PlayerService service) {
        if (!isSessionActive) {
            isSessionActive = true;
            // video and audio sessions use different notification ids
            PlayerNotificationManager.Builder builder = new PlayerNotificationManager.Builder(
                    service,
                    isVideoSession() ? 21 : 20,
                    "default");
            // The subclass adapter supplies the notification's title, text and artwork for the
            // current item.
            builder.setMediaDescriptionAdapter(createSessionActivity(service));
            mediaSessionManager = builder.build();
            mediaSession = new MediaSessionCompat(service, sessionTag);
            mediaSessionConnector = new MediaSessionConnector(mediaSession);
            // Queue entries for the media session come from the ConcatenatingMediaSource child at
            // each window index. Any missing link (no source list, no child, no local
            // configuration) yields a null tag, which createMediaDescription must accept.
            mediaSessionConnector.setQueueNavigator(new TimelineQueueNavigator(mediaSession) {
                @NonNull
                @Override
                public MediaDescriptionCompat getMediaDescription(@NonNull Player player, int windowIndex) {
                    MediaSource item = getQueueItem(windowIndex);
                    MediaItem item1 = item == null ? null : item.getMediaItem();
                    MediaItem.LocalConfiguration playbackProperties = item1 == null ? null : item1.localConfiguration;
                    Object mediaItemTag = playbackProperties == null ? null : playbackProperties.tag;
                    return createMediaDescription(windowIndex, mediaItemTag);
                }
            });
            // The notification manager gets the player before the session goes active, and the
            // connector gets the player after the notification manager has received the session
            // token.
            mediaSessionManager.setPlayer(exoPlayer);
            mediaSession.setActive(true);
            mediaSessionManager.setMediaSessionToken(mediaSession.getSessionToken());
            mediaSessionConnector.setPlayer(exoPlayer);
        }
    }

    /**
     * Clears the flag first, then detaches the player from each part before dropping it. Each step
     * is null-checked, so a second call only clears the flag.
     */
    @MainThread
    private void releaseMediaSession() {
        isSessionActive = false;
        if (mediaSessionManager != null) {
            mediaSessionManager.setPlayer(null);
            mediaSessionManager = null;
        }
        if (mediaSessionConnector != null) {
            mediaSessionConnector.setPlayer(null);
            mediaSessionConnector = null;
        }
        if (mediaSession != null) {
            mediaSession.release();
            mediaSession = null;
        }
    }

    /**
     * Called once per positionUpdater run. It always reposts itself while tracking is on, but it
     * notifies only when at least 1000 ms have passed since the last notification. For example, if
     * onIsPlayingChanged notified 400 ms before a tick, that tick stays silent and the next one
     * 1000 ms later reports. The progress flag it passes is true only while lastUpdateTime is
     * still 0.
     */
    private void updatePosition() {
        if (isProgressTracking) {
            // the first update always goes out, later ones at most once a second
            boolean first = lastUpdateTime == 0L;
            boolean immediate = first || System.currentTimeMillis() - lastUpdateTime >= 1_000L;
            if (immediate) {
                notifyPlaybackChanged(first);
            }
            // The repost happens even when no notification went out, so the loop keeps going until
            // stopProgressTracking removes it.
            handler.postDelayed(positionUpdater, 1_000L);
        }
    }

    @MainThread
    @Nullable
    private MediaSource getQueueItem(int windowIndex) {
        return player == null ? null : player.getMediaSource(windowIndex);
    }

    /**
     * The static methods below let the Runnable classes reach private members; StopRunnable uses
     * this one, which moves the player to the next media item.
     */
    public static void pauseNow(PlaybackSessionController i_session) {
        i_session.pausePlayer();
    }

    /**
     * Used by NextRunnable; playPlayer seeks to the previous media item.
     */
    public static void stopNow(PlaybackSessionController i_session) {
        i_session.playPlayer();
    }

    public static void updatePositionNow(PlaybackSessionController i_session) {
        i_session.updatePosition();
    }

    /**
     * Used by PauseRunnable; it only clears play-when-ready and leaves the player prepared.
     */
    public static void pausePlayback(PlaybackSessionController i_session) {
        i_session.pauseNowPlayer();
    }

    public static void seekWithOffset(PlaybackSessionController i_session, int bookmark, int offset) {
        i_session.seekTo(bookmark, offset);
    }

    /**
     * Does nothing once the weak service reference is gone; otherwise it runs an ImportFileTask
     * with the state, bookmark and index.
     */
    private void loadArtwork(InfoHash state, int bookmark, long index) {
        PlayerService service = getService();
        if (service != null) {
            ImportFileTask task = new ImportFileTask(service, state, bookmark, index);
            task.execute();
        }
    }

    public static void setSeekOffset(PlaybackSessionController i_session, int offset) {
        i_session.setSkipInterval(offset);
    }

    private void pausePlayer() {
        if (exoPlayer != null) {
            exoPlayer.seekToNext();
        }
    }

    private void pauseNowPlayer() {
        if (exoPlayer != null) {
            exoPlayer.setPlayWhenReady(false);
        }
    }

    public static void loadArtworkAsync(PlaybackSessionController i_session, InfoHash state, int offset, long streamId) {
        i_session.loadArtwork(state, offset, streamId);
    }

    /**
     * Reinstalls the whole concatenated source, prepares it, seeks, and then plays. Any exception
     * along the way is logged through logError instead of reaching the posting Runnable.
     */
    private void seekTo(int bookmark, int offset) {
        if (exoPlayer != null) {
            try {
                exoPlayer.setMediaSource(player);
                exoPlayer.prepare();
                // bookmark is the media item index and offset is in seconds; for example, bookmark
                // 2 with offset 45 seeks to item 2 at 45_000 ms.
                exoPlayer.seekTo(bookmark, offset * 1_000L);
                exoPlayer.setPlayWhenReady(true);
            } catch (Exception err) {
                logError(err);
            }
        }
    }

    private void playPlayer() {
        if (exoPlayer != null) {
            exoPlayer.seekToPrevious();
        }
    }

    private void resumePlayer() {
        if (exoPlayer != null) {
            exoPlayer.setPlayWhenReady(true);
        }
    }

    public static void nextNow(PlaybackSessionController i_session) {
        i_session.playNow();
    }

    /**
     * Seeks within the current item to a position given in seconds; for example, 90 becomes 90_000
     * ms in the item returned by getCurrentMediaItemIndex.
     */
    private void setSkipInterval(int overridePrevious) {
        if (exoPlayer != null) {
            int windowIndex = exoPlayer.getCurrentMediaItemIndex();
            exoPlayer.seekTo(windowIndex, overridePrevious * 1_000L);
        }
    }

    /**
     * Calls ExoPlayer.stop and keeps the player instance; only releasePlayer releases it.
     */
    private void playNow() {
        if (exoPlayer != null) {
            exoPlayer.stop();
        }
    }

    @Override
    public void onPlaybackStateChanged(int playbackState) {
        Player.Listener.super.onPlaybackStateChanged(playbackState);
    }

    /**
     * Receives isPlayingNow() as its first argument and the progress flag from
     * notifyPlaybackChanged as its second.
     */
    @MainThread
    protected abstract void onPlaybackChanged(boolean notify, boolean progress);

    @Nullable
    protected PlayerService getService() {
        return serviceRef.get();
    }

    /**
     * Replaces the stored state only when sameState reports a difference, and returns whether it
     * did; the check and the write share one lock so that concurrent callers cannot both replace
     * the state.
     */
    protected boolean updateState(@NonNull PlaybackState state) {
        boolean changed;
        synchronized (this) {
            changed = !playbackState.sameState(state);
            if (changed) {
                playbackState = state;
            }
        }
        return changed;
    }

    /**
     * The schedule methods can be called from any thread; each one posts a Runnable, so the player
     * work happens later on the handler thread, in the order of posting.
     */
    @WorkerThread
    protected void scheduleNext() {
        postOnHandler(new PauseRunnable(this));
    }

    /**
     * Posts nothing if either index is negative.
     */
    @WorkerThread
    protected void scheduleSeek(int startIndex, int index) {
        if (startIndex >= 0 && index >= 0) {
            postOnHandler(new TaskQueue(this, startIndex, index));
        }
    }

    void postOnHandler(@NonNull final Runnable runnable) {
        handler.post(runnable);
    }

    /**
     * A seek or an item change within the playlist reports with progress set to false, and the 1 s
     * throttle clock restarts.
     */
    @Override
    public void onPositionDiscontinuity(@NonNull Player.PositionInfo oldPosition, @NonNull Player.PositionInfo newPosition, int reason) {
        notifyPlaybackChanged(false);
    }

    protected void removeFromHandler(@NonNull final Runnable runnable) {
        handler.removeCallbacks(runnable);
    }

    @WorkerThread
    protected void schedulePause() {
        postOnHandler(new NextRunnable(this));
    }

    public void logError(Throwable err) {
        Logger2.logErrorThrowable(this, err);
    }

    /**
     * Only undoes an earlier pauseSession: it rebuilds the session, and it restarts playback only
     * when startPlayer is true and pauseSession had paused the player.
     */
    @MainThread
    void resumeSession(@NonNull PlayerService service, boolean startPlayer) {
        if (isActive) {
            isActive = false;
            createMediaSession(service);
            if (startPlayer && isPausedBySystem && exoPlayer != null) {
                exoPlayer.setPlayWhenReady(true);
            }
            // Reset in every case, so a later resume cannot restart playback that this
            // pause/resume cycle did not stop.
            isPausedBySystem = false;
        }
    }

    /**
     * Posts a RefreshTask only when the id is non-zero, the bookmark is non-negative and the state
     * is not empty.
     */
    @WorkerThread
    protected void scheduleArtwork(long streamId, @NonNull InfoHash state, int bookmark) {
        if (streamId != 0L && bookmark >= 0 && !state.isEmpty()) {
            RefreshTask task = new RefreshTask(this, state, bookmark, streamId);
            postOnHandler(task);
        }
    }

    /**
     * Acts only while a session exists and no earlier pauseSession is pending. It then pauses the
     * player if currentState().canShuffle() is true and tears the session down.
     */
    @MainThread
    void pauseSession() {
        if (isSessionActive && !isActive) {
            isActive = true;
            isPausedBySystem = currentState().canShuffle();
            if (isPausedBySystem && exoPlayer != null) {
                exoPlayer.setPlayWhenReady(false);
            }
            releaseMediaSession();
        }
    }

    @Override
    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
        Player.Listener.super.onShuffleModeEnabledChanged(shuffleModeEnabled);
    }

    /**
     * Posts the first tick at once; from then on updatePosition reposts the same Runnable every
     * 1000 ms.
     */
    @MainThread
    protected void startProgressTracking() {
        if (!isProgressTracking) {
            isProgressTracking = true;
            postOnHandler(positionUpdater);
        }
    }

    @Override
    public void onAvailableCommandsChanged(@NonNull Player.Commands availableCommands) {
        Player.Listener.super.onAvailableCommandsChanged(availableCommands);
    }

    /**
     * The lambda sets play-when-ready to true on the handler thread, if a player exists at that
     * time.
     */
    @WorkerThread
    protected void scheduleResume() {
        postOnHandler(() -> resumePlayer());
    }

    /**
     * Completed entities are skipped; otherwise the entity's id, state and sequence go to
     * scheduleArtwork, which applies its own checks.
     */
    @WorkerThread
    protected void onQueueItemChanged(@NonNull MediaEntity streamingMedia) {
        if (!streamingMedia.isComplete()) {
            long mediaId = streamingMedia.getId();
            int index = streamingMedia.getSequence();
            scheduleArtwork(mediaId, streamingMedia.getState(), index);
        }
    }

    /**
     * Negative offsets post nothing; SeekRunnable later seeks within the current item to that many
     * seconds.
     */
    @WorkerThread
    protected void scheduleSetSkip(int i_overridePrevious) {
        if (i_overridePrevious >= 0) {
            postOnHandler(new SeekRunnable(this, i_overridePrevious));
        }
    }

    /**
     * Returns whole seconds of the current window, and 0 when there is no player, the duration is
     * unknown, or it is under one second. For example, 2_500_000 µs gives 2, and 999_999 µs gives
     * 0.
     */
    @MainThread
    protected int getDuration() {
        int windowIndex = getCurrentWindow();
        // getCurrentWindow returns -1 when there is no player, so exoPlayer is non-null inside
        // this branch.
        if (windowIndex >= 0) {
            Timeline.Window window = new Timeline.Window();
            exoPlayer.getCurrentTimeline().getWindow(windowIndex, window);
            long duration = window.durationUs;
            // this value marks an unknown duration
            if (-9223372036854775807L != duration) {
                int seconds = (int) (duration / 1_000_000L);
                if (seconds > 0) {
                    return seconds;
                }
            }
        }
        return 0;
    }

    /**
     * Does nothing and returns false unless the player has started; when it has, the flag picks
     * between building and tearing down the media session.
     */
    @MainThread
    boolean activateSession(@NonNull PlayerService service, boolean i_record) {
        if (isPlayingNow()) {
            if (i_record) {
                createMediaSession(service);
            } else {
                releaseMediaSession();
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Playlist edits and source refreshes report with progress set to false.
     */
    @Override
    public void onTimelineChanged(@NonNull Timeline timeline, int reason) {
        notifyPlaybackChanged(false);
    }

    @Override
    public void onEvents(@NonNull Player player, @NonNull Player.Events events) {
        Player.Listener.super.onEvents(player, events);
    }

    @MainThread
    protected int getCurrentWindow() {
        return exoPlayer == null ? -1 : exoPlayer.getCurrentMediaItemIndex();
    }

    /**
     * Returns false, without touching isStarted, when the service has gone. It also returns false
     * if the player is already started, so a second call does not build a second ExoPlayer.
     */
    @MainThread
    protected boolean initializePlayer(boolean createSession) {
        PlayerService service = getService();
        boolean isListening = service != null && setStarted(true);
        if (isListening) {
            lastError = null;
            currentTracks = null;
            // The source list must exist before loadMediaItems runs, because that method returns
            // false when there is no list.
            player = new ConcatenatingMediaSource();
            trackSelector = new DefaultTrackSelector(service);
            // The seek-forward and seek-back increments are both 15 s; this controller is added as
            // the listener before any media is set, so no event is missed.
            exoPlayer = new ExoPlayer.Builder(service)
                    .setTrackSelector(trackSelector)
                    .setSeekForwardIncrementMs(15_000L)
                    .setSeekBackIncrementMs(15_000L)
                    .build();
            exoPlayer.addListener(this);
            boolean hasElements = loadMediaItems(service);
            // An empty list leaves the player built but unprepared and not playing.
            if (hasElements) {
                exoPlayer.setMediaSource(player);
                exoPlayer.prepare();
                exoPlayer.setPlayWhenReady(true);
            }
            if (createSession) {
                createMediaSession(service);
            }
        }
        return isListening;
    }

    /**
     * Posts a PlayRunnable, whose run stops the player through nextNow.
     */
    @WorkerThread
    protected void scheduleStop() {
        postOnHandler(new PlayRunnable(this));
    }

    @MainThread
    protected long getCurrentPosition() {
        return exoPlayer == null ? 0L : exoPlayer.getCurrentPosition();
    }

    @Override
    public void onDeviceVolumeChanged(int volume, boolean muted) {
        Player.Listener.super.onDeviceVolumeChanged(volume, muted);
    }

    /**
     * Runs only when the controller was started, so repeated calls are harmless. The hook sees the
     * player before release, the position loop and the session are detached next, and only then
     * are the player and the source list released.
     */
    @MainThread
    boolean releasePlayer() {
        boolean isListening = setStarted(false);
        if (isListening) {
            onPlayerReleased(exoPlayer);
            stopProgressTracking();
            releaseMediaSession();
            if (exoPlayer != null) {
                exoPlayer.release();
                exoPlayer = null;
            }
            if (player != null) {
                player.clear();
                player = null;
            }
            trackSelector = null;
            lastError = null;
            currentTracks = null;
        }
        return isListening;
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        Player.Listener.super.onPlayerStateChanged(playWhenReady, playbackState);
    }

    /**
     * Replaces the stored state with withShuffleToggled() and returns the new value in one locked
     * step, so the caller gets exactly the state that was stored.
     */
    protected PlaybackState snapshotState() {
        PlaybackState result;
        synchronized (this) {
            result = playbackState = playbackState.withShuffleToggled();
        }
        return result;
    }

    /**
     * Truncates milliseconds to seconds; for example, 59_999 ms gives 59.
     */
    @MainThread
    protected int getCurrentSeconds() {
        return (int) (getCurrentPosition() / 1_000L);
    }

    /**
     * Every notification path stamps lastUpdateTime here, which is the clock that updatePosition
     * uses for its 1000 ms throttle.
     */
    @MainThread
    protected void notifyPlaybackChanged(boolean progress) {
        lastUpdateTime = System.currentTimeMillis();
        onPlaybackChanged(isPlayingNow(), progress);
    }

    @NonNull
    PlaybackState currentState() {
        PlaybackState result;
        synchronized (this) {
            result = playbackState;
        }
        return result;
    }

    public void logInfo(String message) {
        Logger2.logWarn(this, message);
    }

    @MainThread
    @NonNull
    protected app.player.PlaybackState getPlayState() {
        // Only STATE_BUFFERING, STATE_READY and STATE_ENDED are mapped. Any other value, or no player, gives NONE.
        app.player.PlaybackState state = app.player.PlaybackState.NONE;
        if (exoPlayer != null) {
            int exoState = exoPlayer.getPlaybackState();
            if (exoState == Player.STATE_BUFFERING) {
                state = app.player.PlaybackState.BUFFERING;
            } else if (exoState == Player.STATE_READY) {
                // In STATE_READY the play-when-ready flag decides between PLAYING and PAUSED.
                state = exoPlayer.getPlayWhenReady() ? app.player.PlaybackState.PLAYING : app.player.PlaybackState.PAUSED;
            } else if (exoState == Player.STATE_ENDED) {
                state = app.player.PlaybackState.DONE;
            }
        }
        return state;
    }

    public void logWarning(Throwable err) {
        Logger2.logWarnThrowable(this, err);
    }

    @Override
    public void onRenderedFirstFrame() {
        Player.Listener.super.onRenderedFirstFrame();
    }

    @Override
    public void onCues(@NonNull List<Cue> cues) {
        Player.Listener.super.onCues(cues);
    }

    @MainThread
    @NonNull
    protected abstract PlayerNotificationManager.MediaDescriptionAdapter createSessionActivity(@NonNull Context context);

    @Override
    public void onMetadata(@NonNull Metadata metadata) {
        Player.Listener.super.onMetadata(metadata);
    }

    @Override
    public void onDeviceInfoChanged(@NonNull DeviceInfo deviceInfo) {
        Player.Listener.super.onDeviceInfoChanged(deviceInfo);
    }

    @Override
    public void onIsLoadingChanged(boolean isLoading) {
        Player.Listener.super.onIsLoadingChanged(isLoading);
    }

    @Override
    public void onTracksChanged(@NonNull Tracks tracks) {
        // The check compares object identity, not equality. Tracks are reported only when the
        // audio or video renderers hold tracks they cannot play.
        if (tracks != currentTracks) {
            currentTracks = tracks;
            // The null checks cover events arriving after releasePlayer has cleared the player or
            // the selector.
            MappingTrackSelector.MappedTrackInfo parameters = exoPlayer == null || trackSelector == null ? null : trackSelector.getCurrentMappedTrackInfo();
            if (parameters != null) {
                boolean isAudioDisabled = parameters.getTypeSupport(C.TRACK_TYPE_AUDIO) == MappingTrackSelector.MappedTrackInfo.RENDERER_SUPPORT_UNSUPPORTED_TRACKS;
                boolean isVideoDisabled = parameters.getTypeSupport(C.TRACK_TYPE_VIDEO) == MappingTrackSelector.MappedTrackInfo.RENDERER_SUPPORT_UNSUPPORTED_TRACKS;
                if (isAudioDisabled || isVideoDisabled) {
                    // A format is passed only for the kind whose renderer reported unsupported
                    // tracks; the other is null.
                    Format audioTrack = isAudioDisabled ? exoPlayer.getAudioFormat() : null;
                    Format videoTrack = isVideoDisabled ? exoPlayer.getVideoFormat() : null;
                    onTrackSelectionChanged(isAudioDisabled, audioTrack, isVideoDisabled, videoTrack);
                }
            }
        }
    }

    @Override
    public void onVideoSizeChanged(@NonNull VideoSize videoSize) {
        Player.Listener.super.onVideoSizeChanged(videoSize);
    }

    @MainThread
    @NonNull
    protected abstract MediaDescriptionCompat createMediaDescription(int windowIndex, @Nullable Object mediaItemTag);

    @Override
    public void onPlaybackParametersChanged(@NonNull PlaybackParameters playbackParameters) {
        Player.Listener.super.onPlaybackParametersChanged(playbackParameters);
    }

    @Override
    public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
        Player.Listener.super.onPlayWhenReadyChanged(playWhenReady, reason);
    }

    /**
     * Does nothing by default; onTracksChanged calls it only when at least one of the two flags is
     * true.
     */
    protected void onTrackSelectionChanged(boolean audio, @Nullable Format audioTrack,
                                           boolean video, @Nullable Format videoTrack) {
    }

    @Override
    public void onRepeatModeChanged(int repeatMode) {
        Player.Listener.super.onRepeatModeChanged(repeatMode);
    }

    /**
     * Written under the lock because the read in onIsPlayingChanged can happen on another thread.
     */
    @Override
    public void onPlayerError(@NonNull PlaybackException error) {
        synchronized (this) {
            lastError = error;
        }
    }

    /**
     * Does nothing by default; releasePlayer calls it while the player is still alive, possibly
     * with null if no player was built.
     */
    protected void onPlayerReleased(@Nullable Player player) {
    }

    /**
     * A null result is treated as an empty list by loadMediaItems.
     */
    @MainThread
    protected abstract Collection<MediaSource> getMediaItems(@NonNull Context context);

    protected boolean isNotVideo() {
        return !isVideo;
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {
        Player.Listener.super.onLoadingChanged(isLoading);
    }

    /**
     * True only for audio sessions whose player has started.
     */
    protected boolean canSkipBackward() {
        return isNotVideo() && isPlayingNow();
    }

    protected boolean isPlayingNow() {
        synchronized (this) {
            return isStarted;
        }
    }

    @Override
    public void onPositionDiscontinuity(int reason) {
        Player.Listener.super.onPositionDiscontinuity(reason);
    }

    protected boolean isVideoSession() {
        return isVideo;
    }

    /**
     * Notifies first, then reports the current audio and video formats, but only when playback has
     * just started and no player error has been recorded since initializePlayer.
     */
    @Override
    public void onIsPlayingChanged(boolean isPlaying) {
        notifyPlaybackChanged(false);
        if (isPlaying && exoPlayer != null && lastError == null) {
            onMetadataChanged(
                    exoPlayer.getAudioFormat(),
                    exoPlayer.getVideoFormat());
        }
    }

    protected void onMetadataChanged(@Nullable Format audio, @Nullable Format video) {
    }

    @Override
    public void onSkipSilenceEnabledChanged(boolean skipSilenceEnabled) {
        Player.Listener.super.onSkipSilenceEnabledChanged(skipSilenceEnabled);
    }

    /**
     * Returns false, and changes nothing, when either the view or the player is missing.
     */
    @MainThread
    boolean attachView(@Nullable PlayerView root) {
        if (root != null && exoPlayer != null) {
            root.setPlayer(exoPlayer);
            return true;
        }
        return false;
    }

    @Override
    public void onAudioSessionIdChanged(int audioSessionId) {
        Player.Listener.super.onAudioSessionIdChanged(audioSessionId);
    }

    @Override
    public String tag() {
        return Logger2.tagOf(this);
    }

    @Override
    public void onMediaItemTransition(@Nullable MediaItem mediaItem, int reason) {
        Player.Listener.super.onMediaItemTransition(mediaItem, reason);
    }

    @MainThread
    void refreshSession() {
        // mediaSessionManager is non-null whenever isSessionActive is true, because
        // createMediaSession sets both together and releaseMediaSession clears both.
        if (isSessionActive && !isActive) {
            mediaSessionManager.invalidate();
        }
    }

    @Override
    public void onSurfaceSizeChanged(int width, int height) {
        Player.Listener.super.onSurfaceSizeChanged(width, height);
    }

    @Override
    public void onMediaMetadataChanged(@NonNull MediaMetadata mediaMetadata) {
        Player.Listener.super.onMediaMetadataChanged(mediaMetadata);
    }

    @Override
    public void onPlayerErrorChanged(@Nullable PlaybackException error) {
        Player.Listener.super.onPlayerErrorChanged(error);
    }

    /**
     * Clears the list before refilling it, so a reload replaces the items rather than appending to
     * them; returns whether at least one source is now queued.
     */
    @MainThread
    protected boolean loadMediaItems(@NonNull Context context) {
        boolean hasElements = false;
        if (player != null) {
            player.clear();
            Collection<MediaSource> items = getMediaItems(context);
            if (items != null) {
                for (MediaSource item : items) {
                    player.addMediaSource(item);
                }
            }
            hasElements = player.getSize() > 0;
        }
        return hasElements;
    }

    /**
     * Posts a StopRunnable, whose run moves the player to the next media item.
     */
    @WorkerThread
    protected void scheduleSkip() {
        postOnHandler(new StopRunnable(this));
    }

    /**
     * Removing the pending positionUpdater ends the self-reposting chain; clearing the flag also
     * makes any tick already running skip its repost.
     */
    @MainThread
    protected void stopProgressTracking() {
        if (isProgressTracking) {
            isProgressTracking = false;
            removeFromHandler(positionUpdater);
        }
    }
}
