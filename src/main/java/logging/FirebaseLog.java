/*
 * Writes debug, info and warning messages to the Android log through one shared instance tagged
 * "FirebaseLog".
 */
package logging;

import android.util.Log;

/** The log of the analytics bridge, under one tag. */
public class FirebaseLog {
    private static final FirebaseLog INSTANCE = new FirebaseLog("FirebaseLog");

    private final String tag;

    /**
     * Package-private, so code outside the package can reach only the shared instance.
     */
    FirebaseLog(String tag) {
        this.tag = tag;
    }

    public static FirebaseLog getInstance() {
        return INSTANCE;
    }

    public void debug(String message) {
        Log.d(tag, message);
    }

    public void info(String message) {
        Log.i(tag, message);
    }

    public void warn(String message) {
        Log.w(tag, message);
    }
}
