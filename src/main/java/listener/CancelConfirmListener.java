/*
 * When the dialog is cancelled, the settings activity's static handler receives the activity this
 * listener was built for and the cancelled dialog.
 */
package listener;

import android.content.DialogInterface;

import com.brinodex.app.settings.SettingActivity;

/**
 * Cancelling the Wi-Fi-only confirmation turns the restriction back on.
 */
public final class CancelConfirmListener implements DialogInterface.OnCancelListener {
    private final SettingActivity activity;

    public CancelConfirmListener(SettingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        SettingActivity.invokeConfirmCancel(activity, dialog);
    }
}
