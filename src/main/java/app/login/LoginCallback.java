package app.login;

/**
 * Answer from a login prompt: credentials entered, fall back to PIN pairing, or cancelled.
 */
public interface LoginCallback {
    void onLogin(String username, String password);

    void onFallback();

    void onCancel();
}
