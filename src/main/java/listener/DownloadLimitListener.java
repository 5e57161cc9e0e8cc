package listener;

import callbacks.IntegerCallback;
import com.brinodex.app.settings.SettingActivity;

/**
 * Hands the download limit picked in the settings screen to the activity.
 */
public final class DownloadLimitListener implements IntegerCallback {
    private final SettingActivity activity;

    public DownloadLimitListener(SettingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResult(Integer limit) {
        SettingActivity.invokeDownloadLimit(activity, limit);
    }
}
