/*
 * Forwards each logged event and its parameters unchanged to the analytics connector, always under
 * the fixed origin "clx".
 */
package events;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.firebase.analytics.connector.AnalyticsConnector;

/** Logs events through the analytics connector under the "clx" origin. */
public class ConnectorWrapper implements LogEventHandler {
    private final AnalyticsConnector connector;

    public ConnectorWrapper(AnalyticsConnector connector) {
        this.connector = connector;
    }

    @Override
    public void handle(@NonNull String name, @Nullable Bundle params) {
        // The params here may be null, as the interface allows.
        connector.logEvent("clx", name, params);
    }
}
