/*
 * Single main-thread callback that delivers the current PlaybackState together with a MediaEntity
 * array that may be null.
 */
package app.player;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.media2.MediaEntity;

import com.brinodex.app.playerservice.PlaybackState;

public interface PlayerListener {
    @MainThread
    void onUpdate(@NonNull PlaybackState state, @Nullable MediaEntity[] items);
}
