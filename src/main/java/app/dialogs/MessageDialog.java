package app.dialogs;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;

import app.login.DialogHandle;

/**
 * The exit prompt: shows the message; confirm closes the activity that opened it, close keeps it.
 */
public class MessageDialog extends dialogs.MessageDialog implements DialogHandle {
    private final Context owner;

    public MessageDialog(@NonNull Context context, String message) {
        super(context);
        this.owner = context;
        setMessage(message);
        setListener(this);
    }

    @Override
    public void showDialogHandle() {
        dismiss();
        if (owner instanceof Activity) {
            ((Activity) owner).finish();
        }
    }

    @Override
    public void dismissDialogHandle() {
        // Closing the prompt leaves the app as it is.
    }
}
