/*
 * Provides tracing hooks that do nothing: sectionStatus always returns -1, and the begin, log and
 * flush methods have empty bodies, so callers pay only the call.
 */
package app.pool;

/**
 * No-op tracing hooks.
 */
public final class TraceLog {

    public static int sectionStatus(String sectionName) {
        return -1;
    }

    public static void beginSection(String sectionName) {}

    public static void beginIndexedSection(String sectionName, int indexPerThread) {}

    public static void logEvent(String sectionName, Object arg1, Object arg2) {}

    public static void logEventWithArgs(String sectionName, Object arg1, Object arg2, Object arg3) {}

    public static void flushEvents() {}
}
