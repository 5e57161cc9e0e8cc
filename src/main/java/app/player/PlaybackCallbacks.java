/*
 * Main-thread callbacks for a player: state changes, start, errors with a behind-live-window flag,
 * the first play with its audio and video formats, and codec changes with a flag per changed
 * track.
 */
package app.player;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brinodex.app.playerservice.PlaybackState;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.PlaybackException;

public interface PlaybackCallbacks {
    @MainThread
    void onStateChanged(@NonNull PlaybackState state);

    @MainThread
    void onStarted();

    @MainThread
    void onError(@NonNull PlaybackException error, boolean behindLiveWindow);

    @MainThread
    void onPlayStarted(@Nullable Format audioFormat, @Nullable Format videoFormat);

    @MainThread
    void onCodecChanged(boolean audioChanged, @Nullable Format audioFormat, boolean videoChanged, @Nullable Format videoFormat);
}
