package listener;

import com.brinodex.app.settings.SettingActivity;

/**
 * Confirming that downloads may run without Wi-Fi applies the stored choice to the engine.
 */
public final class PositiveConfirmListener implements ConfirmListener {
    private final SettingActivity activity;

    public PositiveConfirmListener(SettingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onConfirm() {
        SettingActivity.invokeConfirmToggle(activity, true);
    }
}
