/*
 * Generic four-argument function type: invoke takes P1 to P4, returns R, extends c_2.
 */
package function;

import f8.c_2;

public interface Function4<P1, P2, P3, P4, R> extends c_2<R> {

    R invoke(final P1 p1, final P2 p2, final P3 p3, final P4 p4);
}
