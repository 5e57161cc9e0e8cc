/*
 * Declares a callback that receives a single boxed Integer result.
 */
package callbacks;

public interface IntegerCallback {
    void onResult(Integer n);
}
