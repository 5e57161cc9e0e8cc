/*
 * Binds to PlayerService without creating it, and once connected hands itself to the service as
 * its playback callback. Service callbacks are then fanned out to the registered PlaybackCallbacks
 * in the order they were added. A static counter tracks how many instances hold an outstanding
 * bind. Each control method asks the live service through the binder and falls back to a default
 * when none is connected. connect and disconnect must be paired, using the same activity's
 * application context.
 */
package com.brinodex.app.playerservice;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.exoplayer2.ui.PlayerView;

import app.ads.request.Logger2;
import app.ads.request.Taggable;
import app.player.FileActionTask;
import app.player.PlaybackCallbacks;

import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Format;

import java.util.LinkedHashSet;

public class PlayerConnection implements Taggable, ServiceConnection, PlaybackCallbacks {
    private static final String TAG = Logger2.classTag(PlayerConnection.class);

    /**
     * Shared by all instances; incremented in connect and decremented in disconnect, but never
     * below zero.
     */
    private static int connectionCount = 0;

    /**
     * A LinkedHashSet drops duplicate registrations and keeps delivery in the order of
     * registration.
     */
    private final LinkedHashSet<PlaybackCallbacks> listeners = new LinkedHashSet<>();

    /**
     * Set in onServiceConnected and cleared on disconnect; every service access goes through
     * getService, which yields null while this is null.
     */
    private PlayerService.LocalBinder serviceBinder;

    /**
     * True from connect until disconnect, including while the system has dropped the service; this
     * is what keeps connect and disconnect paired.
     */
    private boolean bound;

    @MainThread
    @Nullable
    private PlayerService getService() {
        return serviceBinder == null ? null : serviceBinder.getService();
    }

    @MainThread
    public static boolean isConnected() {
        Logger2.printDebug(TAG, "isConnected(): " + connectionCount + " connections");
        return connectionCount > 0;
    }

    /**
     * Registers this connection with the service through queueVideo; this is called once the
     * binder arrives.
     */
    private void attachListener() {
        PlayerService service = getService();
        if (service != null) {
            service.queueVideo(this);
        }
    }

    /**
     * Runs before serviceBinder is cleared, because it needs the service in order to deregister
     * through setVideoSource.
     */
    private void detachListener() {
        PlayerService service = getService();
        if (service != null) {
            service.setVideoSource(this);
        }
    }

    @MainThread
    @Override
    public void onStarted() {
        for (PlaybackCallbacks listener : listeners) {
            listener.onStarted();
        }
    }

    @MainThread
    @Override
    public void onError(@NonNull PlaybackException error, boolean behindLiveWindow) {
        for (PlaybackCallbacks listener : listeners) {
            listener.onError(error, behindLiveWindow);
        }
    }

    @MainThread
    public boolean attachPlayerView(@Nullable PlayerView view) {
        PlayerService service = getService();
        return service != null && service.attachView(view);
    }

    @MainThread
    public void connect(@NonNull AppCompatActivity activity) {
        // A bind is issued only when this instance has none outstanding. Flags 0 means the bind does
        // not create the service, so onServiceConnected arrives only while the service exists.
        if (!bound) {
            bound = true;
            logDebug("connect(): " + ++connectionCount + " connections");
            // The application context is used both here and in disconnect, since unbindService
            // must be called on the same context that bound.
            Context context = activity.getApplication();
            Intent service = new Intent(context, PlayerService.class);
            context.bindService(service, this, 0);
        }
    }

    public void logDebug(String message) {
        Logger2.logDebug(this, message);
    }

    @MainThread
    public void disconnect(@NonNull AppCompatActivity activity) {
        // Does nothing unless connect() has issued a bind that is still outstanding.
        if (bound) {
            bound = false;
            // The connection's listeners are kept; only the service side is detached before the
            // binder is dropped and the unbind is issued.
            if (connectionCount > 0) connectionCount--;
            logDebug("disconnect(): " + connectionCount + " connections");
            Context context = activity.getApplication();
            detachListener();
            serviceBinder = null;
            context.unbindService(this);
        }
    }

    @MainThread
    @NonNull
    public PlaybackState getPlaybackState() {
        PlayerService service = getService();
        // Returns a fresh default PlaybackState, never null, while no service is connected.
        return service == null ? new PlaybackState() : service.getPlaybackState();
    }

    @MainThread
    public int getCurrentIndex() {
        PlayerService service = getService();
        // Returns 0 while disconnected.
        return service == null ? 0 : service.getVideoState();
    }

    @MainThread
    public void skipToNext() {
        PlayerService service = getService();
        if (service != null) {
            service.pausePlayback();
        }
    }

    @MainThread
    @Override
    public void onPlayStarted(@Nullable Format started, @Nullable Format state) {
        for (PlaybackCallbacks listener : listeners) {
            listener.onPlayStarted(started, state);
        }
    }

    @MainThread
    public boolean isPlaying() {
        PlayerService service = getService();
        return service != null && service.isVideoPlaying();
    }

    @MainThread
    @Override
    public void onCodecChanged(boolean audio, @Nullable Format audioTrack, boolean video, @Nullable Format videoTrack) {
        for (PlaybackCallbacks listener : listeners) {
            listener.onCodecChanged(audio, audioTrack, video, videoTrack);
        }
    }

    @MainThread
    public void addListener(@NonNull PlaybackCallbacks listener) {
        // Only a new registration gets an immediate onStateChanged with the current state; adding
        // the same listener again changes nothing.
        if (listeners.add(listener)) {
            listener.onStateChanged(getPlaybackState());
        }
    }

    @MainThread
    public boolean setPlayWhenReady(boolean playing) {
        PlayerService service = getService();
        // Returns false when no service is connected; otherwise it returns the service's result.
        return service != null && service.prepareVideo(playing);
    }

    @MainThread
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // The cast assumes the in-process PlayerService.LocalBinder; attachListener then registers
        // this connection with the service.
        serviceBinder = (PlayerService.LocalBinder) service;
        attachListener();
    }

    @MainThread
    @Override
    public void onServiceDisconnected(ComponentName name) {
        // bound stays true here, so a later disconnect still unbinds and decrements the counter.
        detachListener();
        serviceBinder = null;
    }

    @MainThread
    public boolean playQueueItem(@NonNull FileActionTask task, boolean paused) {
        PlayerService service = getService();
        // This connection is passed to the service along with the task, and the result is false
        // while disconnected.
        return service != null && service.startPlayback(task, this, paused);
    }

    @MainThread
    @Override
    public void onStateChanged(@NonNull PlaybackState state) {
        for (PlaybackCallbacks listener : listeners) {
            listener.onStateChanged(state);
        }
    }

    @MainThread
    public void setRepeatMode(boolean repeating) {
        PlayerService service = getService();
        if (service != null) {
            // Forwards the flag together with this connection to switchTrack; it does nothing
            // while disconnected.
            service.switchTrack(this, repeating);
        }
    }

    @MainThread
    public void removeListener(@NonNull PlaybackCallbacks listener) {
        listeners.remove(listener);
    }

    @Override
    public String tag() {
        return Logger2.tagOf(this);
    }
}
