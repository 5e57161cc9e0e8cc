package events;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/** Logs an analytics event by name with its parameters. */
public interface LogEventHandler {
    void handle(@NonNull String name, @Nullable Bundle params);
}
