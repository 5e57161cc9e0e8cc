/*
 * Declares an empty subclass of CursorUtils, adding no fields or methods of its own.
 */
package app.text;

class Observer extends CursorUtils {
}
