/*
 * Passes each toggle of the switch, on or off, with the activity to the settings activity's static
 * handler; asking for confirmation is left to that handler.
 */
package listener;

import com.brinodex.app.settings.SettingActivity;
import com.brinodex.app.view.CustomSwitch;

/**
 * Settings Wi-Fi-only switch: turning it off asks for confirmation.
 */
public final class ConfirmSwitchListener implements CustomSwitch.CheckedChangeListener {
    private final SettingActivity activity;

    public ConfirmSwitchListener(SettingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(boolean checked) {
        SettingActivity.invokeStopOnFinish(activity, checked);
    }
}
