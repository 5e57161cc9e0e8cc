package f8;

import function.Function0;

/**
 * Lazy values: the initializer runs on the first getValue() and its result is kept. In mode NONE no
 * lock is taken; the other modes lock, so the initializer runs once.
 */
class i_2 {
    public static <T> g_2<T> a(k_2 mode, Function0<? extends T> initializer) {
        return new LazyValue<>(initializer, mode != k_2.NONE);
    }

    public static <T> g_2<T> b(Function0<? extends T> initializer) {
        return a(k_2.SYNCHRONIZED, initializer);
    }

    private static final class LazyValue<T> implements g_2<T> {
        private Function0<? extends T> initializer;
        private final boolean locked;
        private volatile boolean done;
        private T value;

        LazyValue(Function0<? extends T> initializer, boolean locked) {
            this.initializer = initializer;
            this.locked = locked;
        }

        @Override
        public T getValue() {
            if (done)
                return value;
            if (!locked)
                return init();
            synchronized (this) {
                return done ? value : init();
            }
        }

        private T init() {
            value = initializer.invoke();
            initializer = null;
            done = true;
            return value;
        }
    }
}
