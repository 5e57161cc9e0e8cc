package listener;

import com.brinodex.app.settings.SettingActivity;
import com.brinodex.app.view.CustomSwitch;

/**
 * Settings switch that stores the ad silencing choice and rebinds the banner.
 */
public final class BatterySwitchListener implements CustomSwitch.CheckedChangeListener {
    private final SettingActivity activity;

    public BatterySwitchListener(SettingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(boolean checked) {
        SettingActivity.invokeBatteryToggle(activity, checked);
    }
}
