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

import g3.b1_2;
import g3.b2_2;
import g3.c1_2;
import g3.e2_2;
import g3.l1_2;
import g3.n1_2;
import g3.o1_2;
import g3.p1_2;
import g3.q1_2;
import g3.w0_2;

import h4.q0_2;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.List;

/**
 * Owns one player and its media session for either audio or video. Fields that worker threads read
 * are guarded by synchronized(this); the rest are used on the handler's thread.
 */
abstract class PlaybackSessionController implements Taggable, o1_2.e {

    private final boolean isVideo;

    @NonNull
    private final String sessionTag;

    /**
     * Held weakly so the controller does not keep the service alive. getService() can return null,
     * and callers check for it.
     */
    private final WeakReference<PlayerService> serviceRef;

    private MediaSessionCompat mediaSession;
    private h4.g_2 player;
    private m3.a_2 mediaSessionConnector;
    private u4.j_2 mediaSessionManager;
    private b2_2 exoPlayer;
    private t4.j_2 trackSelector;

    /**
     * Bound to the looper of the constructing thread, which must have one. All schedule* methods
     * post their work here.
     */
    private final Handler handler = new Handler(Looper.myLooper());

    private boolean isStarted;
    private boolean isSessionActive;
    /**
     * Set by pauseSession and cleared by resumeSession. While it is set, refreshSession does
     * nothing.
     */
    private boolean isActive;
    /**
     * Records whether pauseSession told the player to stop, so resumeSession restarts only what it
     * stopped.
     */
    private boolean isPausedBySystem;
    private boolean isProgressTracking;

    @NonNull
    private PlaybackState playbackState = new PlaybackState();

    private final Runnable positionUpdater = new PositionUpdateRunnable(this);

    private q0_2 currentTimeline;

    private l1_2 lastManifest;

    /**
     * Stays 0 until the first notifyPlaybackChanged and is never reset to 0 afterwards.
     */
    private long lastUpdateTime = 0L;

    protected PlaybackSessionController(@NonNull PlayerService service, boolean isVideo) {
        serviceRef = new WeakReference<>(service);
        this.isVideo = isVideo;
        sessionTag = isVideo ? "video_session" : "audio_session";
    }

    /**
     * Returns true only when the value flips. This makes initializePlayer and releasePlayer act
     * once per start/release pair.
     */
    private boolean setStarted(boolean started) {
        boolean changed;
        synchronized (this) {
            changed = isStarted != started;
            isStarted = started;
        }
        return changed;
    }

    @MainThread
    private void createMediaSession(@NonNull final PlayerService service) {
        // A repeat call while a session exists builds nothing, so the manager and session are
        // never created twice.
        if (!isSessionActive) {
            isSessionActive = true;
            // video and audio sessions use different notification ids
            u4.j_2.c_2 builder = new u4.j_2.c_2(
                    service,
                    isVideoSession() ? 21 : 20,
                    "default");
            builder.b(createSessionActivity(service));
            mediaSessionManager = builder.a();
            mediaSession = new MediaSessionCompat(service, sessionTag);
            mediaSessionConnector = new m3.a_2(mediaSession);
            mediaSessionConnector.K(new m3.c_2(mediaSession) {
                @NonNull
                @Override
                public MediaDescriptionCompat i(@NonNull o1_2 player, int windowIndex) {
                    // A missing item, media item or playback properties object yields a null tag
                    // instead of throwing.
                    h4.s_2 item = getQueueItem(windowIndex);
                    b1_2 item1 = item == null ? null : item.g();
                    b1_2.g_2 playbackProperties = item1 == null ? null : item1.b;
                    Object mediaItemTag = playbackProperties == null ? null : playbackProperties.h;
                    return createMediaDescription(windowIndex, mediaItemTag);
                }
            });
            mediaSessionManager.v(exoPlayer);
            mediaSession.f(true);
            mediaSessionManager.u(mediaSession.c());
            mediaSessionConnector.J(exoPlayer);
        }
    }

    @MainThread
    private void releaseMediaSession() {
        // Each part is released and nulled separately, so this can run repeatedly or after a
        // partial setup.
        isSessionActive = false;
        if (mediaSessionManager != null) {
            mediaSessionManager.v(null);
            mediaSessionManager = null;
        }
        if (mediaSessionConnector != null) {
            mediaSessionConnector.J(null);
            mediaSessionConnector = null;
        }
        if (mediaSession != null) {
            mediaSession.e();
            mediaSession = null;
        }
    }

    private void updatePosition() {
        if (isProgressTracking) {
            // the first update always goes out, later ones at most once a second
            boolean first = lastUpdateTime == 0L;
            boolean immediate = first || System.currentTimeMillis() - lastUpdateTime >= 1_000L;
            if (immediate) {
                notifyPlaybackChanged(first);
            }
            handler.postDelayed(positionUpdater, 1_000L);
        }
    }

    @MainThread
    @Nullable
    private h4.s_2 getQueueItem(int windowIndex) {
        return player == null ? null : player.Z(windowIndex);
    }

    public static void pauseNow(PlaybackSessionController i_session) {
        i_session.pausePlayer();
    }

    public static void stopNow(PlaybackSessionController i_session) {
        i_session.playPlayer();
    }

    public static void updatePositionNow(PlaybackSessionController i_session) {
        i_session.updatePosition();
    }

    public static void pausePlayback(PlaybackSessionController i_session) {
        i_session.pauseNowPlayer();
    }

    public static void seekWithOffset(PlaybackSessionController i_session, int bookmark, int offset) {
        i_session.seekTo(bookmark, offset);
    }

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
            exoPlayer.h0();
        }
    }

    private void pauseNowPlayer() {
        if (exoPlayer != null) {
            exoPlayer.D(false);
        }
    }

    public static void loadArtworkAsync(PlaybackSessionController i_session, InfoHash state, int offset, long streamId) {
        i_session.loadArtwork(state, offset, streamId);
    }

    private void seekTo(int bookmark, int offset) {
        if (exoPlayer != null) {
            try {
                // Player errors here are logged rather than thrown, since this runs from a posted
                // task. The offset 12 is passed as 12000.
                exoPlayer.q1(player);
                exoPlayer.g();
                exoPlayer.h(bookmark, offset * 1_000L);
                exoPlayer.D(true);
            } catch (Exception err) {
                logError(err);
            }
        }
    }

    private void playPlayer() {
        if (exoPlayer != null) {
            exoPlayer.j0();
        }
    }

    private void resumePlayer() {
        if (exoPlayer != null) {
            exoPlayer.D(true);
        }
    }

    public static void nextNow(PlaybackSessionController i_session) {
        i_session.playNow();
    }

    private void setSkipInterval(int overridePrevious) {
        if (exoPlayer != null) {
            // The current window is kept, and only the scaled offset changes. For example, 45 is
            // passed as 45000.
            int windowIndex = exoPlayer.z();
            exoPlayer.h(windowIndex, overridePrevious * 1_000L);
        }
    }

    private void playNow() {
        if (exoPlayer != null) {
            exoPlayer.n(true);
        }
    }

    @Override
    public void A(int repeatMode) {
        q1_2.m(this, repeatMode);
    }

    @MainThread
    protected abstract void onPlaybackChanged(boolean notify, boolean progress);

    @Nullable
    protected PlayerService getService() {
        return serviceRef.get();
    }

    protected boolean updateState(@NonNull PlaybackState state) {
        boolean changed;
        synchronized (this) {
            // The stored object is replaced only when sameState says the states differ. The return
            // value tells the caller whether that happened.
            changed = !playbackState.sameState(state);
            if (changed) {
                playbackState = state;
            }
        }
        return changed;
    }

    @WorkerThread
    protected void scheduleNext() {
        postOnHandler(new PauseRunnable(this));
    }

    @WorkerThread
    protected void scheduleSeek(int startIndex, int index) {
        // Negative indexes are dropped without posting anything.
        if (startIndex >= 0 && index >= 0) {
            postOnHandler(new TaskQueue(this, startIndex, index));
        }
    }

    void postOnHandler(@NonNull final Runnable runnable) {
        handler.post(runnable);
    }

    @Override
    public void D(o1_2.f i_oldPosition, o1_2.f newPosition, int reason) {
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

    @MainThread
    void resumeSession(@NonNull PlayerService service, boolean startPlayer) {
        // Acts only after pauseSession. The player is restarted only if pauseSession had stopped
        // it and startPlayer is true.
        if (isActive) {
            isActive = false;
            createMediaSession(service);
            if (startPlayer && isPausedBySystem && exoPlayer != null) {
                exoPlayer.D(true);
            }
            isPausedBySystem = false;
        }
    }

    @WorkerThread
    protected void scheduleArtwork(long streamId, @NonNull InfoHash state, int bookmark) {
        // Skipped for stream id 0, a negative bookmark, or an empty hash.
        if (streamId != 0L && bookmark >= 0 && !state.isEmpty()) {
            RefreshTask task = new RefreshTask(this, state, bookmark, streamId);
            postOnHandler(task);
        }
    }

    @MainThread
    void pauseSession() {
        // Acts only when a session exists and is not already paused.
        if (isSessionActive && !isActive) {
            isActive = true;
            // D(false) is sent only when currentState().canShuffle() is true at pause time.
            isPausedBySystem = currentState().canShuffle();
            if (isPausedBySystem && exoPlayer != null) {
                exoPlayer.D(false);
            }
            releaseMediaSession();
        }
    }

    @Override
    public void H(boolean shuffleModeEnabled) {
        q1_2.t(this, shuffleModeEnabled);
    }

    @MainThread
    protected void startProgressTracking() {
        if (!isProgressTracking) {
            isProgressTracking = true;
            postOnHandler(positionUpdater);
        }
    }

    @Override
    public void I(o1_2.b_2 i_events) {
        q1_2.a(this, i_events);
    }

    @WorkerThread
    protected void scheduleResume() {
        postOnHandler(() -> resumePlayer());
    }

    @WorkerThread
    protected void onQueueItemChanged(@NonNull MediaEntity streamingMedia) {
        // Artwork is requested only for media that is not complete.
        if (!streamingMedia.isComplete()) {
            long mediaId = streamingMedia.getMediaId();
            int index = streamingMedia.getSequence();
            scheduleArtwork(mediaId, streamingMedia.getState(), index);
        }
    }

    @WorkerThread
    protected void scheduleSetSkip(int i_overridePrevious) {
        if (i_overridePrevious >= 0) {
            postOnHandler(new SeekRunnable(this, i_overridePrevious));
        }
    }

    @MainThread
    protected int getDuration() {
        // A window index of 0 or more implies exoPlayer is set, because getCurrentWindow returns
        // -1 without it.
        int windowIndex = getCurrentWindow();
        if (windowIndex >= 0) {
            e2_2.c_2 window = new e2_2.c_2();
            exoPlayer.N().n(windowIndex, window);
            long duration = window.n;
            // this value marks an unknown duration
            if (-9223372036854775807L != duration) {
                // Integer division truncates. For example, 5500000 gives 5, and anything below
                // 1000000 gives 0, which falls through to return 0.
                int seconds = (int) (duration / 1_000_000L);
                if (seconds > 0) {
                    return seconds;
                }
            }
        }
        return 0;
    }

    @MainThread
    boolean activateSession(@NonNull PlayerService service, boolean i_record) {
        // Returns false without touching the session when the player is not started.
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

    @Override
    public void L(@NonNull e2_2 timeline, int reason) {
        notifyPlaybackChanged(false);
    }

    @Override
    public void N(o1_2 player, o1_2.d_2 i_events) {
        q1_2.e(this, player, i_events);
    }

    @MainThread
    protected int getCurrentWindow() {
        return exoPlayer == null ? -1 : exoPlayer.z();
    }

    @MainThread
    protected boolean initializePlayer(boolean createSession) {
        PlayerService service = getService();
        // setStarted runs only when the service is still alive. A second call without
        // releasePlayer returns false and builds nothing.
        boolean isListening = service != null && setStarted(true);
        if (isListening) {
            lastManifest = null;
            currentTimeline = null;
            player = new h4.g_2();
            trackSelector = new t4.f(service);
            exoPlayer = new b2_2.b_2(service)
                    .C(trackSelector)
                    .B(15_000L)
                    .A(15_000L)
                    .z();
            exoPlayer.x(this);
            boolean hasElements = loadMediaItems(service);
            // The player is set up only when the queue is non-empty. A session is still created on
            // request even with an empty queue.
            if (hasElements) {
                exoPlayer.q1(player);
                exoPlayer.g();
                exoPlayer.D(true);
            }
            if (createSession) {
                createMediaSession(service);
            }
        }
        return isListening;
    }

    @WorkerThread
    protected void scheduleStop() {
        postOnHandler(new PlayRunnable(this));
    }

    @MainThread
    protected long getCurrentPosition() {
        return exoPlayer == null ? 0L : exoPlayer.getCurrentPosition();
    }

    @Override
    public void P(int volume, boolean muted) {
        q1_2.d(this, volume, muted);
    }

    @MainThread
    boolean releasePlayer() {
        boolean isListening = setStarted(false);
        // Only the call that flips isStarted from true does the release work.
        if (isListening) {
            // The subclass hook receives the player before it is released and set to null.
            onPlayerReleased(exoPlayer);
            // The pending position tick is removed before the player goes away.
            stopProgressTracking();
            releaseMediaSession();
            if (exoPlayer != null) {
                exoPlayer.g1();
                exoPlayer = null;
            }
            if (player != null) {
                player.R();
                player = null;
            }
            trackSelector = null;
            lastManifest = null;
            currentTimeline = null;
        }
        return isListening;
    }

    @Override
    public void Q(boolean playWhenReady, int playbackState) {
        p1_2.k(this, playWhenReady, playbackState);
    }

    protected PlaybackState snapshotState() {
        PlaybackState result;
        synchronized (this) {
            // The stored state is replaced and returned under one lock, so readers see either the
            // old state or the new one.
            result = playbackState = playbackState.withShuffleToggled();
        }
        return result;
    }

    @MainThread
    protected int getCurrentSeconds() {
        return (int) (getCurrentPosition() / 1_000L);
    }

    @MainThread
    protected void notifyPlaybackChanged(boolean progress) {
        // Every notification resets the one-second throttle used by updatePosition.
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

    @Override
    public void T(int width, int height, int timeOffset, float pixelRatio) {
        x4.o_2.a(this, width, height, timeOffset, pixelRatio);
    }

    public void logInfo(String message) {
        Logger2.logWarn(this, message);
    }

    @MainThread
    @NonNull
    protected app.player.PlaybackState getPlayState() {
        // Only 2, 3 and 4 are mapped. Any other value, or no player, gives NONE.
        app.player.PlaybackState state = app.player.PlaybackState.NONE;
        if (exoPlayer != null) {
            int exoState = exoPlayer.a();
            if (exoState == 2) {
                state = app.player.PlaybackState.BUFFERING;
            } else if (exoState == 3) {
                state = exoPlayer.k() ? app.player.PlaybackState.PLAYING : app.player.PlaybackState.PAUSED;
            } else if (exoState == 4) {
                state = app.player.PlaybackState.DONE;
            }
        }
        return state;
    }

    public void logWarning(Throwable err) {
        Logger2.logWarnThrowable(this, err);
    }

    @Override
    public void V() {
        q1_2.r(this);
    }

    @Override
    public void W(List list) {
        q1_2.b(this, list);
    }

    @MainThread
    @NonNull
    protected abstract u4.j_2.e createSessionActivity(@NonNull Context context);

    @Override
    public void Y(k3.a_2 i_metadata) {
        q1_2.c(this, i_metadata);
    }

    @Override
    public void Z(z3.a_2 i_info) {
        q1_2.j(this, i_info);
    }

    @Override
    public void a(boolean isLoading) {
        q1_2.u(this, isLoading);
    }

    @Override
    public void a0(@NonNull q0_2 ranges, @NonNull t4.l_2 trackGroups) {
        // The check compares object identity, not equality. Tracks are reported only when h(1) or
        // h(2) returns 1.
        if (ranges != currentTimeline) {
            currentTimeline = ranges;
            t4.j_2.a_2 parameters = exoPlayer == null || trackSelector == null ? null : trackSelector.f();
            if (parameters != null) {
                boolean isAudioDisabled = parameters.h(1) == 1;
                boolean isVideoDisabled = parameters.h(2) == 1;
                if (isAudioDisabled || isVideoDisabled) {
                    w0_2 audioTrack = isAudioDisabled ? exoPlayer.Z0() : null;
                    w0_2 videoTrack = isVideoDisabled ? exoPlayer.c1() : null;
                    onTrackSelectionChanged(isAudioDisabled, audioTrack, isVideoDisabled, videoTrack);
                }
            }
        }
    }

    @Override
    public void b(x4.c0_2 i_output) {
        q1_2.y(this, i_output);
    }

    @MainThread
    @NonNull
    protected abstract MediaDescriptionCompat createMediaDescription(int windowIndex, @Nullable Object mediaItemTag);

    @Override
    public void d(n1_2 i_params) {
        q1_2.l(this, i_params);
    }

    @Override
    public void d0(boolean playWhenReady, int playbackState) {
        q1_2.k(this, playWhenReady, playbackState);
    }

    protected void onTrackSelectionChanged(boolean audio, @Nullable w0_2 audioTrack,
                                           boolean video, @Nullable w0_2 videoTrack) {
    }

    @Override
    public void e(int messageType) {
        q1_2.n(this, messageType);
    }

    @Override
    public void p(@NonNull l1_2 i_manifest) {
        synchronized (this) {
            // Cleared to null by both initializePlayer and releasePlayer.
            lastManifest = i_manifest;
        }
    }

    protected void onPlayerReleased(@Nullable o1_2 player) {
    }

    @MainThread
    protected abstract Collection<h4.s_2> getMediaItems(@NonNull Context context);

    protected boolean isNotVideo() {
        return !isVideo;
    }

    @Override
    public void f(boolean isPlaying) {
        p1_2.d(this, isPlaying);
    }

    protected boolean canSkipBackward() {
        return isNotVideo() && isPlayingNow();
    }

    protected boolean isPlayingNow() {
        synchronized (this) {
            return isStarted;
        }
    }

    @Override
    public void g(int repeatMode) {
        p1_2.l(this, repeatMode);
    }

    protected boolean isVideoSession() {
        return isVideo;
    }

    @Override
    public void l(List cueGroup) {
        p1_2.q(this, cueGroup);
    }

    @Override
    public void l0(boolean playWhenReady) {
        notifyPlaybackChanged(false);
        // Metadata is reported only while no manifest has arrived for the current player.
        if (playWhenReady && exoPlayer != null && lastManifest == null) {
            onMetadataChanged(
                    exoPlayer.Z0(),
                    exoPlayer.c1());
        }
    }

    protected void onMetadataChanged(@Nullable w0_2 audio, @Nullable w0_2 video) {
    }

    @Override
    public void r(boolean notifyOnPrepare) {
        q1_2.f(this, notifyOnPrepare);
    }

    @MainThread
    boolean attachView(@Nullable PlayerView root) {
        if (root != null && exoPlayer != null) {
            root.setPlayer(exoPlayer);
            return true;
        }
        return false;
    }

    @Override
    public void s(int audioSessionId) {
        q1_2.s(this, audioSessionId);
    }

    @Override
    public String tag() {
        return Logger2.tagOf(this);
    }

    @Override
    public void u(b1_2 mediaItem, int reason) {
        q1_2.h(this, mediaItem, reason);
    }

    @MainThread
    void refreshSession() {
        // Skipped while no session exists or while pauseSession is in effect.
        if (isSessionActive && !isActive) {
            mediaSessionManager.q();
        }
    }

    @Override
    public void h0(int wizardState, int state) {
        q1_2.v(this, wizardState, state);
    }

    @Override
    public void v() {
        p1_2.o(this);
    }

    @Override
    public void i(c1_2 error) {
        q1_2.i(this, error);
    }

    @Override
    public void w(l1_2 manifest) {
        q1_2.p(this, manifest);
    }

    @MainThread
    protected boolean loadMediaItems(@NonNull Context context) {
        boolean hasElements = false;
        if (player != null) {
            // The queue is cleared first, so a reload replaces the items instead of appending. A
            // null collection counts as empty.
            player.R();
            Collection<h4.s_2> items = getMediaItems(context);
            if (items != null) {
                for (h4.s_2 item : items) {
                    player.M(item);
                }
            }
            hasElements = player.d0() > 0;
        }
        return hasElements;
    }

    @WorkerThread
    protected void scheduleSkip() {
        postOnHandler(new StopRunnable(this));
    }

    @MainThread
    protected void stopProgressTracking() {
        if (isProgressTracking) {
            isProgressTracking = false;
            // updatePosition also checks the flag, so a tick already running will not repost.
            removeFromHandler(positionUpdater);
        }
    }
}
