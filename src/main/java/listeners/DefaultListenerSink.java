package listeners;

import androidx.annotation.NonNull;

import logging.FirebaseLog;

/** The sink before analytics is there: the bridge keeps the listeners until it is. */
public class DefaultListenerSink implements ListenerSink {
    @Override
    public void register(@NonNull EventListener listener) {
        FirebaseLog.getInstance().debug("Analytics not available yet; listener kept for later.");
    }
}
