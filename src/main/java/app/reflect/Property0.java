/*
 * Property read without a receiver: both get() and its Getter0 act as a Function0, and it also
 * exposes a delegate object.
 */
package app.reflect;

import function.Function0;

public interface Property0<V> extends Property<V>, Function0<V> {

    Property0.Getter0<V> getGetter();

    Object getDelegate();

    V get();

    interface Getter0<V> extends Property.Accessor<V>, Function0<V> {
    }

}
