package listener;

import callbacks.IntegerCallback;
import com.brinodex.app.settings.SettingActivity;

/**
 * Hands the connection limit picked in the settings screen to the activity.
 */
public final class ConnectionLimitListener implements IntegerCallback {
    private final SettingActivity activity;

    public ConnectionLimitListener(SettingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResult(Integer limit) {
        SettingActivity.invokeConnectionLimit(activity, limit);
    }
}
