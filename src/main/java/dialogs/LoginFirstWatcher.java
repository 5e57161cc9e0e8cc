/*
 * Watches LoginDialog's first field: each afterTextChanged goes to
 * LoginDialog.notifyFirstFieldChanged, which recomputes whether submit is enabled. The other two
 * callbacks are handed to TextWatcherHelper together with this watcher and their arguments.
 */
package dialogs;

import android.text.Editable;

import callbacks.TextChangeListener;
import callbacks.TextWatcherHelper;

public final class LoginFirstWatcher implements TextChangeListener {
    public final LoginDialog dialog;

    @Override
    public final void afterTextChanged(Editable editable) {
        LoginDialog.notifyFirstFieldChanged(this.dialog, editable);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        TextWatcherHelper.beforeTextChanged(this, s, start, count, after);
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        TextWatcherHelper.onTextChanged(this, s, start, before, count);
    }

    public LoginFirstWatcher(LoginDialog loginDialog) {
        this.dialog = loginDialog;
    }
}
