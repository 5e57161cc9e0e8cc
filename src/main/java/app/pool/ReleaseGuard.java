package app.pool;

import androidx.annotation.NonNull;

/**
 * Handles managing the state of {@link FactoryPools.Poolable} objects in the pool and
 * notifying the developer when they are reused accidentally.
 */
public abstract class ReleaseGuard {
    /**
     * The private constructor means only the nested subclasses can extend this class.
     */
    private ReleaseGuard() { }

    @NonNull
    public static ReleaseGuard create() {
        return new ActiveGuard();
    }

    abstract void setReleased(boolean isReleased);

    public abstract void throwIfReleased();

    private static class ActiveGuard extends ReleaseGuard {
        /**
         * Volatile, so a release on one thread is seen by throwIfReleased on another.
         */
        private volatile boolean isReleased;

        ActiveGuard() { }

        @Override
        public void setReleased(boolean isReleased) {
            this.isReleased = isReleased;
        }

        @Override
        public void throwIfReleased() {
            // Throws only between a release and the next acquire of the same object.
            if (isReleased) {
                throw new IllegalStateException("Already released");
            }
        }
    }
}
