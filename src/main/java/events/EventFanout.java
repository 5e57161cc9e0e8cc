/*
 * Turns each event the connector reports into one line of text and passes it to every listener
 * registered so far.
 */
package events;

import android.os.Bundle;

import androidx.annotation.NonNull;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import listeners.EventListener;
import listeners.ListenerSink;

/** Hands each event the connector reports to every registered listener, as "name params". */
public class EventFanout implements EventSink, ListenerSink {
    /**
     * The copy-on-write list lets register run while accept iterates; a listener added
     * mid-delivery misses only that event.
     */
    private final List<EventListener> listeners = new CopyOnWriteArrayList<>();

    @Override
    public void register(@NonNull EventListener listener) {
        listeners.add(listener);
    }

    @Override
    public void accept(@NonNull String name, @NonNull Bundle params) {
        StringBuilder event = new StringBuilder(name);
        // Example: name "open" with key "id" set to 3 gives "open id=3"; key order follows the
        // Bundle's keySet.
        for (String key : params.keySet())
            event.append(' ').append(key).append('=').append(params.get(key));
        for (EventListener listener : listeners)
            listener.onEvent(event.toString());
    }
}
