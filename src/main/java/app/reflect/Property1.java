/*
 * Property read from one receiver of type T: get(t) and its Getter1 act as a Function1 from T to
 * V.
 */
package app.reflect;

import function.Function1;

public interface Property1<T, V> extends Property<V>, Function1<T, V>   {

    Property1.Getter1<T, V> getGetter();

    V get(T t);

    interface Getter1<T, V> extends Property.Accessor<V>, Function1<T, V>  {
    }
}
