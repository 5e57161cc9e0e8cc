/*
 * Holds the UI side's binding to PlayerService and relays main-thread calls to it. start starts
 * and binds the service, onServiceConnected stores the binder, and each command looks up the
 * service and does nothing while unbound. The class also fans state updates out to its own ordered
 * set of PlayerListeners, giving each newly added listener the current state and queue at once.
 * stop unbinds and stops the service itself.
 */
package com.brinodex.app.playerservice;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.base.BaseApplication;
import app.media2.MediaEntity;
import app.media.MediaUtils;
import app.player.PlayerListener;

import java.util.LinkedHashSet;

public final class PlayerServiceConnection implements PlayerListener, ServiceConnection {

    /**
     * Insertion-ordered and free of duplicates, so updates reach listeners in the order they were
     * added and a second add of the same listener is ignored.
     */
    private final LinkedHashSet<PlayerListener> listeners = new LinkedHashSet<>();

    /**
     * Set in onServiceConnected and cleared by stop and onServiceDisconnected; null means unbound.
     */
    private PlayerService.LocalBinder binder;

    @MainThread
    @Nullable
    private PlayerService getService() {
        return binder == null ? null : binder.getService();
    }

    private void registerListener() {
        final PlayerService service = getService();
        if (service != null) {
            service.applyAudioSettings(this);
        }
    }

    private void unregisterListener() {
        final PlayerService service = getService();
        if (service != null) {
            service.applyTrackSettings(this);
        }
    }

    @Override
    public void onUpdate(@NonNull PlaybackState playbackState, @Nullable MediaEntity[] queue) {
        for (final PlayerListener listener: listeners) {
            listener.onUpdate(playbackState, queue);
        }
    }

    @MainThread
    public void play() {
        final PlayerService service = getService();
        if (service != null) {
            service.clearTracks();
        }
    }

    @MainThread
    public void start(@NonNull Application application) {
        if (binder == null) {
            final Intent intent = new Intent(application, PlayerService.class);
            application.startService(intent);
            // Flags 0 do not create the service, so the startService call just before this one is
            // what brings it up; a second start while bound does nothing.
            application.bindService(intent, this, 0);
        }
    }

    @MainThread
    public void stop(@NonNull Application application) {
        if (binder != null) {
            final Intent intent = new Intent(application, PlayerService.class);
            binder.getService().applyTrackSettings(this);
            // Cleared here because unbindService does not lead to onServiceDisconnected, which
            // Android calls only when a live connection is lost.
            binder = null;
            application.unbindService(this);
            application.stopService(intent);
        }
    }

    @MainThread
    @NonNull
    public PlaybackState getState() {
        final PlayerService service = getService();
        // Unbound callers get the empty default state instead of null.
        return service == null ? new PlaybackState() : service.getAudioState();
    }

    @MainThread
    public MediaEntity[] getVideos() {
        final PlayerService service = getService();
        return service == null ? null : service.getTrackQueue();
    }

    @MainThread
    public boolean isConnected() {
        return binder != null;
    }

    @MainThread
    public void seekTo(long pos) {
        final PlayerService service = getService();
        if (service != null) {
            service.jumpTo(pos);
        }
    }

    @MainThread
    public void playVideo(long id) {
        final PlayerService service = getService();
        if (service != null) {
            // The id is saved as recent only when a service is there to play it.
            MediaUtils.saveRecentSongId(BaseApplication.getContext(), id);
            service.playTrack(id);
        }
    }

    @MainThread
    public void setQueue(@NonNull long[] queue) {
        final PlayerService service = getService();
        if (service != null) {
            service.playTrackList(queue);
        }
    }

    @MainThread
    public void addListener(@NonNull PlayerListener listener) {
        if (listeners.add(listener)) {
            // Only a newly added listener gets this immediate update; getVideos may hand it null
            // when unbound.
            listener.onUpdate(getState(), getVideos());
        }
    }

    @MainThread
    public void setRepeatMode(int mode) {
        final PlayerService service = getService();
        if (service != null) {
            service.seekTo(mode);
        }
    }

    @MainThread
    public void sendAction(@NonNull PlayerServiceAction action) {
        final PlayerService service = getService();
        if (service != null) {
            service.sendCommand(action);
        }
    }

    // ServiceConnection interface
    @Override
    @MainThread
    public void onServiceConnected(ComponentName name, IBinder service) {
        // Expects the bound service to return PlayerService.LocalBinder; any other binder fails
        // this cast.
        this.binder = (PlayerService.LocalBinder) service;
        registerListener();
    }

    @Override
    @MainThread
    public void onServiceDisconnected(ComponentName name) {
        unregisterListener();
        binder = null;
    }

    @MainThread
    public void removeListener(@NonNull PlayerListener listener) {
        listeners.remove(listener);
    }
}
