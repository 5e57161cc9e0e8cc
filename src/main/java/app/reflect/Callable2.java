/*
 * Describes a reflected callable: parameters, return and type parameters, visibility and modifier
 * flags, invoked positionally with call or by a parameter map with callBy.
 */
package app.reflect;

import java.util.List;
import java.util.Map;

public interface Callable2<R> extends Annotated {
    List<Object> getParameters();

    Type getReturnType();

    List<Object> getTypeParameters();

    R call(Object... args);

    R callBy(Map<Object,? extends Object> args);

    Visibility getVisibility();

    boolean isAbstract();

    boolean isFinal();

    boolean isOpen();

    boolean isSuspend();
}
