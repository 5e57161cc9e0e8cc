/*
 * Passes each toggle of the start-on-boot switch, with the new state and the activity, to the
 * settings activity's static handler.
 */
package listener;

import com.brinodex.app.settings.SettingActivity;
import com.brinodex.app.view.CustomSwitch;

/**
 * Settings switch for starting on boot.
 */
public final class SdkFeatureListener implements CustomSwitch.CheckedChangeListener {
    private final SettingActivity activity;

    public SdkFeatureListener(SettingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(boolean checked) {
        SettingActivity.invokeSdkToggle(activity, checked);
    }
}
