/*
 * Joins a one-receiver property with the plain property contract and adds no members of its own.
 */
package app.reflect;

public interface BoundProperty<T, V> extends Property1<T, V>, Property<V> {

}
