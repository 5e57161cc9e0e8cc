package events;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import logging.FirebaseLog;

/**
 * Logs through the wrapped handler, then waits up to the timeout for the connector to report an
 * event back, so an event logged just before the process dies has been handed on.
 */
public class DelayedEventHandler implements LogEventHandler, EventSink {
    private final ConnectorWrapper wrapped;
    private final int timeout;
    private final TimeUnit unit;
    private final Object lock = new Object();
    private CountDownLatch reported;

    public DelayedEventHandler(ConnectorWrapper wrapped, int timeout, TimeUnit unit) {
        this.wrapped = wrapped;
        this.timeout = timeout;
        this.unit = unit;
    }

    @Override
    public void handle(@NonNull String name, @Nullable Bundle params) {
        synchronized (lock) {
            reported = new CountDownLatch(1);
            wrapped.handle(name, params);
            try {
                if (!reported.await(timeout, unit))
                    FirebaseLog.getInstance().warn("Timeout exceeded while awaiting event " + name + ".");
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            reported = null;
        }
    }

    @Override
    public void accept(@NonNull String name, @NonNull Bundle params) {
        CountDownLatch latch = reported;
        if (latch != null)
            latch.countDown();
    }
}
