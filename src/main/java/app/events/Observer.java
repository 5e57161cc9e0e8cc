package app.events;

/** Receives the events of the type it was subscribed to on an EventBus. */
public interface Observer<T> {
    void handle(Event<T> event);
}
