package listener;

import com.brinodex.app.settings.UpgradeToAdFreeActivity;
import com.brinodex.app.view.CustomSwitch;

/**
 * Forwards the upgrade screen's switch to its stored flag.
 */
public final class AdFreeSwitchListener implements CustomSwitch.CheckedChangeListener {

    @Override
    public final void onCheckedChanged(boolean value) {
        UpgradeToAdFreeActivity.invokeAdFreeFlag(value);
    }
}
