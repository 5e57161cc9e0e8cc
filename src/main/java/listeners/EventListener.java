package listeners;

import androidx.annotation.NonNull;

/** Gets each analytics event as one line of text. */
public interface EventListener {
    void onEvent(@NonNull String event);
}
