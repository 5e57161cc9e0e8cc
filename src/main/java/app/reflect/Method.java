package app.reflect;

import f8.Unit;

/**
 * A function whose call always yields Unit, whatever V is.
 */
public interface Method<V> extends Function<Unit> {
}
