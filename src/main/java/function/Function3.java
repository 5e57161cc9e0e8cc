/*
 * Generic three-argument function type: invoke takes P1 to P3, returns R, extends c_2.
 */
package function;

import f8.c_2;

public interface Function3<P1, P2, P3, R> extends c_2<R> {

    R invoke(final P1 p1, final P2 p2, final P3 p3);
}
