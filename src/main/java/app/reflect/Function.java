/*
 * Callable that also extends c_2, adding flags for external, infix, inline, operator and suspend
 * functions.
 */
package app.reflect;

import f8.c_2;

public interface Function<R> extends Callable2<R>, c_2<R> {

    boolean isExternal();

    boolean isInfix();

    boolean isInline();

    boolean isOperator();

    @Override
    boolean isSuspend();
}
