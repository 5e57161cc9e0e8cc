package compat;

import app.util3.Counter;
import app.util3.PerThreadRandom;

/**
 * What differs between platform levels: adding suppressed exceptions and the default Counter.
 * Subclasses override what their level does natively.
 */
public class PlatformImplementations {
    public void addSuppressed(Throwable cause, Throwable exception) {
        try {
            Throwable.class.getMethod("addSuppressed", Throwable.class).invoke(cause, exception);
        } catch (ReflectiveOperationException notOnThisLevel) {
            // Levels without addSuppressed drop the suppressed exception.
        }
    }

    public Counter getCounter() {
        return new PerThreadRandom();
    }
}
