/*
 * Links Crashlytics listeners and event logging to the Analytics connector once the deferred
 * provider supplies it. Before that, listeners go to the initial sink and are also queued, and
 * events go to the initial logger. When the connector arrives, an AnalyticsListener is registered
 * with it. If that succeeds, the queued listeners move into an EventFanout that gets messages
 * whose origin extra is not clx. A DelayedEventHandler over the connector, built with a 500 ms
 * delay, gets clx-origin messages and becomes the logger. The getters return method references, so
 * callers keep working after the volatile handler and logger fields are swapped.
 */
package analytics.bridge;

import android.os.Bundle;

import androidx.annotation.GuardedBy;
import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import com.google.firebase.analytics.connector.AnalyticsConnector;

import com.google.firebase.inject.Deferred;
import com.google.firebase.inject.Provider;

import logging.FirebaseLog;

import events.DefaultLogEventHandler;
import events.DelayedEventHandler;
import events.ConnectorWrapper;
import events.EventFanout;
import events.LogEventHandler;

import listeners.DefaultListenerSink;
import listeners.EventListener;
import listeners.ListenerSink;

/** Handles logic of subscribing Crashlytics to the Analytics connector. */
public class AnalyticsBridge {
  private final Deferred<AnalyticsConnector> connectorProvider;
  private volatile ListenerSink handler;
  private volatile LogEventHandler logger;

  /**
   * Holds listeners added while the default sink is active; they are copied into the fanout, under
   * the lock on this, when a registration succeeds.
   */
  @GuardedBy("this")
  private final List<EventListener> pendingListeners;

  /** Constructor for {@link AnalyticsBridge}. */
  public AnalyticsBridge(Deferred<AnalyticsConnector> connectorProvider) {
    this(
        connectorProvider, new DefaultListenerSink(), new DefaultLogEventHandler());
  }

  /** Constructor for {@link AnalyticsBridge}. */
  public AnalyticsBridge(
      Deferred<AnalyticsConnector> connectorProvider,
      @NonNull ListenerSink handler,
      @NonNull LogEventHandler logger) {
    this.connectorProvider = connectorProvider;
    this.handler = handler;
    this.pendingListeners = new ArrayList<>();
    this.logger = logger;
    // Subscribes last, after every field is set, because the availability callback reads those
    // fields and may run on another thread.
    subscribeToConnector();
  }

  private void subscribeToConnector() {
    connectorProvider.whenAvailable(this::onConnectorAvailable);
  }

  private void logEvent(String eventName, Bundle logParams) {
    logger.handle(eventName, logParams);
  }

  private void addListener(EventListener listener) {
    synchronized (this) {
      // Queues a listener only before the swap; after it, the handler is the fanout itself and no
      // copy is needed.
      if (handler instanceof DefaultListenerSink) {
        pendingListeners.add(listener);
      }
      handler.register(listener);
    }
  }

  private void onConnectorAvailable(@NonNull Provider<AnalyticsConnector> handle) {
    FirebaseLog.getInstance().debug("AnalyticsConnector now available.");
    AnalyticsConnector connector = handle.get();
    ConnectorWrapper wrappedConnector = new ConnectorWrapper(connector);
    AnalyticsListener listener = new AnalyticsListener();
    // Holds the new registration, or null when both origins were refused; on null the default
    // handler and logger stay in place.
    AnalyticsConnector.AnalyticsConnectorHandle oldRegistration = registerAnalyticsListener(connector, listener);

    if (oldRegistration != null) {
      FirebaseLog.getInstance().debug("Registered Firebase Analytics listener.");
      EventFanout fanoutHandler = new EventFanout();
      DelayedEventHandler delayedHandler =
          new DelayedEventHandler(wrappedConnector, 500, TimeUnit.MILLISECONDS);

      // Uses the same lock as addListener, so a concurrent listener is either copied here or
      // registered with the fanout after the swap.
      synchronized (AnalyticsBridge.this) {
        for (EventListener toRegister : pendingListeners) {
          fanoutHandler.register(toRegister);
        }
        listener.setCrashListener(fanoutHandler);
        listener.setClxListener(delayedHandler);

        handler = fanoutHandler;
        logger = delayedHandler;
      }
    } else {
      FirebaseLog.getInstance()
          .warn(
              "Could not register Firebase Analytics"
                  + " listener; a listener is already registered.");
    }
  }

  private static AnalyticsConnector.AnalyticsConnectorHandle registerAnalyticsListener(
      @NonNull AnalyticsConnector connector, @NonNull AnalyticsListener listener) {
    // Tries the clx origin first; the crash origin is a fallback, and when only the fallback
    // succeeds an update warning is logged.
    AnalyticsConnector.AnalyticsConnectorHandle reg = connector.registerAnalyticsConnectorListener("clx", listener);
    if (reg == null) {
      FirebaseLog.getInstance().debug("Could not register AnalyticsConnectorListener with Crashlytics origin.");
      reg = connector.registerAnalyticsConnectorListener("crash", listener);
      if (reg != null) {
        FirebaseLog.getInstance().warn("A new version of the Google Analytics for Firebase SDK is now available."
                + " For improved performance and compatibility with Crashlytics, please update to the"
                + " latest version.");
      }
    }
    return reg;
  }

  /**
   * Returns a {@link LogEventHandler} that passes each event to the current logger.
   */
  public LogEventHandler getLogEventHandler() {
    // The reference reads the volatile logger on each event, so a handler obtained before the swap
    // still follows it.
    return this::logEvent;
  }

  /**
   * Returns a {@link ListenerSink} that registers listeners with the current handler.
   */
  public ListenerSink getListenerHandler() {
    return this::addListener;
  }
}
