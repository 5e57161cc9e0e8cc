/*
 * Provides static TextWatcher-style methods whose bodies are empty, so calling them does nothing.
 */
package callbacks;

public final class TextWatcherHelper {
    public static void beforeTextChanged(TextChangeListener listener, CharSequence s, int start, int count, int after) {
    }

    public static void onTextChanged(TextChangeListener listener, CharSequence s, int start, int before, int count) {
    }
}
