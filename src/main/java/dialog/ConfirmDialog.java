package dialog;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import app.base.AppResourceIds;
import com.brinodex.app.R;
import listener.ConfirmListener;

/**
 * Asks before Wi-Fi-only is turned off. OK tells the confirm listener; Cancel cancels the dialog,
 * which reaches its cancel listener like Back does.
 */
public class ConfirmDialog extends AlertDialog {
    private ConfirmListener confirmListener;

    public ConfirmDialog(@NonNull Context context) {
        super(context);
        setMessage(context.getString(R.string.wifi_only_off_confirm));
        setButton(BUTTON_POSITIVE, context.getString(R.string.ok), (dialog, which) -> {
            if (confirmListener != null) {
                confirmListener.onConfirm();
            }
        });
        setButton(BUTTON_NEGATIVE, context.getString(AppResourceIds.cancel), (dialog, which) -> cancel());
    }

    public void setOnConfirmListener(ConfirmListener listener) {
        confirmListener = listener;
    }
}
