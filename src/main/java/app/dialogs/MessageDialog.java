package app.dialogs;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;

import app.base.ResourceIds2;

/**
 * The exit prompt: shows the message; confirm closes the activity that opened it, close keeps it.
 */
public class MessageDialog extends dialogs.MessageDialog {
    private final Context owner;

    public MessageDialog(@NonNull Context context, String message) {
        super(context);
        this.owner = context;
        setMessage(message);
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        if (view.getId() == ResourceIds2.messageConfirm) {
            dismiss();
            if (owner instanceof Activity) {
                ((Activity) owner).finish();
            }
        }
    }
}
