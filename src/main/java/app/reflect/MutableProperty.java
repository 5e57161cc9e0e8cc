/*
 * Readable property with a Setter: a Method that is also a one-argument function from the value to
 * u_2.
 */
package app.reflect;

import f8.u_2;

import function.Function1;

public interface MutableProperty<V> extends Property0<V>, Property<V> {

    interface Setter<V> extends Method<V>, Function1<V, u_2>  {
    }

    MutableProperty.Setter<V> getSetter();
}
