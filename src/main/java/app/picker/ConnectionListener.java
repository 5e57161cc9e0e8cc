package app.picker;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/** Told of remote connection state changes and of messages about remote actions. */
public interface ConnectionListener {
    void onStateChanged(@NonNull ConnectionState state, @Nullable String message);

    /** Listeners that show no messages keep this default, which ignores them. */
    default void onMessage(String message) {
    }
}
