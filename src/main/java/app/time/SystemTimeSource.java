/*
 * Supplies wall-clock milliseconds from System.currentTimeMillis through one shared instance,
 * which getInstance creates on its first call and returns on every later call.
 */
package app.time;

/**
 * {@link TimeSource} implementation backed by {@link System#currentTimeMillis()}.
 */
public class SystemTimeSource implements TimeSource {
    private static SystemTimeSource instance;

    private SystemTimeSource() {}

    public static SystemTimeSource getInstance() {
        if (instance == null) {
            instance = new SystemTimeSource();
        }
        return instance;
    }

    @Override
    public long currentTimeMillis() {
        return System.currentTimeMillis();
    }
}
