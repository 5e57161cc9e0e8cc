/*
 * Declares an empty final class; it has no members of its own and inherits only Object's behavior.
 */
package app.dispatch;

public final class UtilHolderB {
}
