/*
 * Declares an interface that adds nothing to TextWatcher's methods.
 */
package callbacks;

import android.text.TextWatcher;

public interface TextChangeListener extends TextWatcher {
}
