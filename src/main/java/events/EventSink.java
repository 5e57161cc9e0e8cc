package events;

import android.os.Bundle;

import androidx.annotation.NonNull;

/** Receives the analytics events the connector reports back. */
public interface EventSink {
    void accept(@NonNull String name, @NonNull Bundle params);
}
