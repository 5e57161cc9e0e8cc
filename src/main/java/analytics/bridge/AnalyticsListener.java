package analytics.bridge;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.firebase.analytics.connector.AnalyticsConnector;

import java.util.Locale;

import logging.FirebaseLog;

import events.EventSink;

/**
 * Routes connector events by the "_o" origin value to one of two sinks; either sink may still be
 * unset.
 */
class AnalyticsListener implements AnalyticsConnector.AnalyticsConnectorListener {
  @Nullable private EventSink crashListener;
  @Nullable private EventSink clxListener;

  /**
   * A null listener silently drops the event, e.g. before the setters are called.
   */
  private static void dispatch(
          @Nullable EventSink listener, @NonNull String name, @NonNull Bundle params) {
    if (listener != null) {
      listener.accept(name, params);
    }
  }

  /**
   * Dispatch an event to the specified listener, inspecting the extras to determine what the origin
   * of the message is.
   */
  private void dispatchEvent(@NonNull String event, @NonNull Bundle extras) {
    EventSink listener;
    // Reads the origin from the params bundle, not the outer extras; anything other than exactly
    // "clx", including a missing value, goes to the crash listener.
    if ("clx".equals(extras.getString("_o"))) {
      listener = clxListener;
    } else {
      listener = crashListener;
    }
    dispatch(listener, event, extras);
  }

  @Override
  public void onMessageTriggered(int msgType, @Nullable Bundle msgExtras) {
    FirebaseLog.getInstance().info(
            String.format(
                    Locale.US,
                    "Analytics listener received message. ID: %d, Extras: %s",
                    msgType,
                    msgExtras));

    // Null extras or a missing name are dropped after logging.
    if (msgExtras == null) {
      return;
    }
    String eventName = msgExtras.getString("name");
    if (eventName == null) {
      return;
    }
    Bundle eventParams = msgExtras.getBundle("params");
    if (eventParams == null) {
      // A missing params bundle becomes empty, so that event goes to the crash listener.
      eventParams = new Bundle();
    }
    dispatchEvent(eventName, eventParams);
  }

  /** Sets the listener to receive any crash messages from the bridge. */
  public void setCrashListener(@Nullable EventSink delegate) {
    this.crashListener = delegate;
  }

  /** Sets the listener to receive any non-crash messages from the bridge. */
  public void setClxListener(@Nullable EventSink delegate) {
    this.clxListener = delegate;
  }
}
