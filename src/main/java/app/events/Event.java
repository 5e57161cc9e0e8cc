/*
 * Pairs an event's Class with its payload, exposing both through getters and a formatted toString.
 */
package app.events;

public class Event<T> {

    private Class<T> type;
    private T payload;

    public T getPayload() {
        return payload;
    }

    public Class<T> getType() {
        return type;
    }

    @Override
    public String toString() {
        return String.format("Event{type: %s, payload: %s}", type, payload);
    }
}
