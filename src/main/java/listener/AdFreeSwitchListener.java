package listener;

import com.brinodex.app.settings.UpgradeToAdFreeActivity;
import com.brinodex.app.view.CustomSwitch;

/**
 * Switch of the upgrade screen: stores the toggled state through the activity's static bridge.
 */
public final class AdFreeSwitchListener implements CustomSwitch.CheckedChangeListener {
    @Override
    public void onCheckedChanged(boolean checked) {
        UpgradeToAdFreeActivity.invokeAdFreeFlag(checked);
    }
}
