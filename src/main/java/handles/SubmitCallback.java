package handles;

/**
 * Receives the texts of a two-field dialog when the user submits it.
 */
public interface SubmitCallback {
    void onSubmit(String first, String second);
}
