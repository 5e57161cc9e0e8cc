/*
 * Runnable that, when run, calls AppUtils.notifyCallback, which invokes onDataChanged on the held
 * listener unless it is null.
 */
package ui;

import app.adapter.SelectableAdapter;

public final class CallbackRunnable implements Runnable {

    public final SelectableAdapter.ChangeListener callback;

    public CallbackRunnable(SelectableAdapter.ChangeListener changeListener) {
        this.callback = changeListener;
    }

    @Override
    public final void run() {
        AppUtils.notifyCallback(callback);
    }
}
