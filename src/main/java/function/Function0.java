/*
 * Generic interface whose invoke takes no arguments and returns R; it extends c_2.
 */
package function;

import f8.c_2;

public interface Function0<R> extends c_2<R> {

    R invoke();
}
