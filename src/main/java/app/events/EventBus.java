/*
 * Declares how observers subscribe to a payload type, either plainly or with an Executor for
 * delivery.
 */
package app.events;

import java.util.concurrent.Executor;

public interface EventBus {

    <T> void subscribe(Class<T> type, Observer<? super T> observer);

    <T> void subscribeOn(Class<T> type, Executor executor, Observer<? super T> observer);
}
