/*
 * Declares a final class with no members or behavior.
 */
package app.ads.request;

public final class EmptyHelper {
}
