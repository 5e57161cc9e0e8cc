package listeners;

import androidx.annotation.NonNull;

/** Where event listeners are registered. */
public interface ListenerSink {
    void register(@NonNull EventListener listener);
}
