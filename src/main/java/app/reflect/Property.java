/*
 * Callable that yields a property value, with const and lateinit flags and an Accessor base for
 * getters.
 */
package app.reflect;

public interface Property<V> extends Callable2<V> {

    boolean isConst();

    boolean isLateinit();

    interface Accessor<V> extends Function<V> {
    }
}
