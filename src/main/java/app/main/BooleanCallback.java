/*
 * Wait condition whose check calls the controller's ensureServiceRunning and reports that call's
 * return value as satisfied or not.
 */
package app.main;

import app.dialogs.WaitDialog;

/**
 * WaitDialog.Condition - checks a controller flag.
 */
public final class BooleanCallback implements WaitDialog.Condition {
    public final MainController owner;
    public BooleanCallback(MainController o) { owner = o; }
    @Override public boolean isSatisfied() { return owner.ensureServiceRunning(); }
}
