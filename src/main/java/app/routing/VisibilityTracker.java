package app.routing;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Passes the app's visibility events (a torrent added, a track started, the main screen set up)
 * to the one listener the main screen registers.
 */
public final class VisibilityTracker {
    public interface Listener {
        void onShown();

        void onHidden();

        void onDismissed();
    }

    @Nullable
    private static volatile Listener listener;

    private VisibilityTracker() {
    }

    public static void setListener(@NonNull Listener newListener) {
        listener = newListener;
    }

    public static void clearListener() {
        listener = null;
    }

    public static void notifyShown() {
        Listener l = listener;
        if (l != null) l.onShown();
    }

    public static void notifyHidden() {
        Listener l = listener;
        if (l != null) l.onHidden();
    }

    public static void notifyDismissed() {
        Listener l = listener;
        if (l != null) l.onDismissed();
    }
}
