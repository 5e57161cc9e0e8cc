/*
 * Declares a callback with a single no-argument action method.
 */
package callbacks;

public interface ActionCallback {
    void onAction();
}
