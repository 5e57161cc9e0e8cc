/*
 * Callback interface with two no-argument methods, onConfirm and onCancel, one for each outcome.
 */
package callback;

public interface ConfirmCallback {
    void onConfirm();
    void onCancel();
}
