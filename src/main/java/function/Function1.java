/*
 * Generic one-argument function type: invoke takes a P1, returns R, extends c_2.
 */
package function;

import f8.c_2;

public interface Function1<P1, R> extends c_2<R> {

    R invoke(final P1 p1);
}
