package app.player;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brinodex.app.playerservice.PlayerState;

import media.MediaFormat;
import media.PlaybackException;

/**
 * Player events, all delivered on the main thread.
 */
public interface PlaybackCallbacks {
    @MainThread
    void onStateChanged(@NonNull PlayerState state);

    @MainThread
    void onStart2();

    @MainThread
    void onError(@NonNull PlaybackException error, boolean hasData);

    @MainThread
    void onPlayStarted(@Nullable MediaFormat audioFormat, @Nullable MediaFormat videoFormat);

    @MainThread
    void onCodecChanged(boolean audioChanged, @Nullable MediaFormat audioFormat, boolean videoChanged, @Nullable MediaFormat videoFormat);
}
