package listener;

import callbacks.IntegerCallback;
import com.brinodex.app.settings.UpgradeToAdFreeActivity;

/**
 * Hands the value picked on the upgrade screen to the activity.
 */
public final class PriceSelectListener implements IntegerCallback {
    private final UpgradeToAdFreeActivity activity;

    public PriceSelectListener(UpgradeToAdFreeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResult(Integer price) {
        UpgradeToAdFreeActivity.invokeSetPrice(activity, price);
    }
}
