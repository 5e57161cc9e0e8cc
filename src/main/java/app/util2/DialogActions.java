package app.util2;

import android.app.Dialog;

import androidx.appcompat.app.AppCompatActivity;

import com.brinodex.app.main.MainActivity;

import app.login.DialogHandle;
import app.login.LoginCallback;
import dialogs.InputDialog;
import dialogs.MessageDialog;
import dialogs.OptionDialog;

/**
 * Opens the remote-login dialogs and hands their answers to the caller's callbacks.
 */
public final class DialogActions {

    private DialogActions() {
    }

    /**
     * No computer was found: tells how to turn remote on there; confirming searches again.
     */
    public static void showSettingsDialog(AppCompatActivity activity) {
        OptionDialog dialog = new OptionDialog(activity);
        dialog.setListener(new ActivityCallback(activity));
        dialog.show();
    }

    /**
     * Asks for the credentials of a computer whose remote access is already on, the token filling
     * the first field. Submit logs in and the cancel button cancels; backing out of the dialog
     * falls back to PIN pairing.
     */
    public static void showConfirmDialog(AppCompatActivity activity, String token, LoginCallback callback) {
        InputDialog dialog = new InputDialog(activity);
        dialog.setPresetText(token);
        dialog.setListener(callback);
        dialog.setOnCancelListener(d -> callback.onFallback());
        dialog.show();
    }

    /**
     * Shows the PIN; its confirm button shows the handle's dialog, and closing it closes that too.
     */
    public static Dialog showInputDialog(AppCompatActivity activity, String pin, DialogHandle handle) {
        MessageDialog dialog = new MessageDialog(activity);
        dialog.setMessage(pin);
        dialog.setListener(handle);
        dialog.show();
        return dialog;
    }

    /**
     * Looks for computers again and connects to the one found, or lets the user choose.
     */
    public static void showRemoteLogin(AppCompatActivity activity) {
        if (activity instanceof MainActivity) {
            ((MainActivity) activity).reloadData();
        }
    }
}
