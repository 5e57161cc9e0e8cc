/*
 * Generic two-argument function type: invoke takes P1 and P2, returns R, extends c_2.
 */
package function;

import f8.c_2;

public interface Function2<P1, P2, R> extends c_2<R> {

    R invoke(final P1 p1, final P2 p2);
}
