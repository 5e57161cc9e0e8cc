/*
 * The four visibility levels that a Callable2 reports through getVisibility.
 */
package app.reflect;

public enum Visibility {
    PUBLIC,
    PROTECTED,
    INTERNAL,
    PRIVATE;
}
