package events;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import logging.FirebaseLog;

/** The logger before analytics is there: events are dropped, which the log tells. */
public class DefaultLogEventHandler implements LogEventHandler {
    @Override
    public void handle(@NonNull String name, @Nullable Bundle params) {
        FirebaseLog.getInstance().debug("Analytics not available; event " + name + " dropped.");
    }
}
