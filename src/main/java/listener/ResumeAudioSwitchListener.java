package listener;

import com.brinodex.app.settings.SettingActivity;
import com.brinodex.app.view.CustomSwitch;

/**
 * Settings switch for resuming the audio queue after a video.
 */
public final class ResumeAudioSwitchListener implements CustomSwitch.CheckedChangeListener {
    @Override
    public void onCheckedChanged(boolean checked) {
        SettingActivity.invokePersistResumeAudio(checked);
    }
}
