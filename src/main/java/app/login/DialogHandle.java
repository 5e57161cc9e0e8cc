package app.login;

/**
 * Lets a dialog show and dismiss a companion dialog: shown on confirm, dismissed with it.
 */
public interface DialogHandle {
    void showDialogHandle();

    void dismissDialogHandle();
}
