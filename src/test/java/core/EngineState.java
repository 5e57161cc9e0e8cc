package core;

import com.brinodex.btlib.session.SessionHolder;

import org.robolectric.util.ReflectionHelpers;

/** Reads back from the engine stand-in (stubs/native) what the app set on the running session. */
public final class EngineState {
    private static native String listenAddress(long session);

    private static native int downloadLimit(long session);

    private static long session() {
        return ReflectionHelpers.<Long>getField(SessionHolder.getSession(), "mHandle");
    }

    public static String listenAddress() {
        return listenAddress(session());
    }

    public static int downloadLimit() {
        return downloadLimit(session());
    }
}
