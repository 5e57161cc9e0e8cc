/*
 * Generic type over six argument types and result R; it extends c_2 only.
 */
package function;

import f8.c_2;

public interface Function6<P1, P2, P3, P4, P5, P6, R> extends c_2<R> {

}
