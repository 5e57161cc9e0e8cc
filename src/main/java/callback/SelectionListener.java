/*
 * Listener interface whose single method, onItemSelected, is passed a non-null PlaybackState.
 */
package callback;

import androidx.annotation.NonNull;

import com.brinodex.app.playerservice.PlaybackState;

public interface SelectionListener {
    void onItemSelected(@NonNull PlaybackState state);
}
