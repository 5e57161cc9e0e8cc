/*
 * A named declaration that also carries annotations; name() is its only own member.
 */
package app.reflect;

public interface Classifier<T> extends Declaration, Annotated {
    String name();
}
