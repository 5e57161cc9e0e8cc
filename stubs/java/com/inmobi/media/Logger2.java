// Stand-in for an internal class of the InMobi ads SDK (not served by any registry; name as the app's
// code uses it): just the members the app calls.
package com.inmobi.media;

public interface Logger2 {
    void release();

    void updateConfig(LogSettings config);

    void logInfo(String tag, String message);

    void logException(String tag, String message, Exception error);

    void setEnabled(boolean enabled);

    void flush();

    void logError(String tag, String message);

    void logDebug(String tag, String message);

    void putAttribute(String key, String value);

    void logStateChange(String tag, String message);

    default void log(String tag, String message) {
        logDebug(tag, message);
    }
}
