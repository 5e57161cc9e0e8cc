/*
 * Contract for reflected elements that expose their annotations as a list.
 */
package app.reflect;

import java.lang.annotation.Annotation;
import java.util.List;

public interface Annotated {
    List<Annotation> getAnnotations();
}
