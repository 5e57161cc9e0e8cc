package app.reflect;

import f8.Named;

/**
 * A named callable that adds function modifiers such as infix, inline and operator.
 */
public interface Function<R> extends Callable2<R>, Named<R> {

    boolean isExternal();

    boolean isInfix();

    boolean isInline();

    boolean isOperator();

    @Override
    boolean isSuspend();
}
