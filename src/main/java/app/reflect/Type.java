/*
 * Reflected type description that carries only annotations.
 */
package app.reflect;

public interface Type extends Annotated {
}
