/*
 * Function fixed to the u_2 result type, adding no members.
 */
package app.reflect;

import f8.u_2;

public interface Method<V> extends Function<u_2> {
}
