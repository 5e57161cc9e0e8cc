/*
 * Declares a callback that receives a single String value.
 */
package callbacks;

public interface StringCallback {
    void onValue(String arg);
}
