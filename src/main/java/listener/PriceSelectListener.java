package listener;

import callbacks.IntegerCallback;
import com.brinodex.app.settings.UpgradeToAdFreeActivity;

/**
 * Hands the picker's choice back to the upgrade screen.
 */
public final class PriceSelectListener implements IntegerCallback {

    public final UpgradeToAdFreeActivity activity;

    public PriceSelectListener(UpgradeToAdFreeActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onResult(Integer value) {
        UpgradeToAdFreeActivity.invokeSetPrice(this.activity, value);
    }
}
