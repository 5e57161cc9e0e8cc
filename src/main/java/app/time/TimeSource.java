package app.time;

/**
 * Simple abstraction for getting the current time in milliseconds.
 */
public interface TimeSource {
    /**
     * Implementations return the current time in milliseconds; SystemTimeSource reads
     * System.currentTimeMillis().
     */
    long currentTimeMillis();
}
