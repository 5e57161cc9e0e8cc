package listener;

import com.brinodex.app.settings.SettingActivity;
import com.brinodex.app.view.CustomSwitch;

/**
 * Settings switch for playing video in the background.
 */
public final class BackgroundVideoSwitchListener implements CustomSwitch.CheckedChangeListener {
    @Override
    public void onCheckedChanged(boolean checked) {
        SettingActivity.invokePersistBackgroundVideo(checked);
    }
}
