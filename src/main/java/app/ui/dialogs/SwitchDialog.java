/*
 * Bottom settings dialog with two switches, bound to the playVideoInBackground and
 * resumeAudioQueueAfterVideo settings. initViews places the window, then binds each switch: it
 * sets the checked state from the stored setting and attaches FirstSwitchListener or
 * SecondSwitchListener. Those call the static onFirstToggled or onSecondToggled, which save the
 * new value and read it back into the switch. Only the first switch notifies the optional
 * SwitchListener.
 */
package app.ui.dialogs;

import android.content.Context;
import android.view.Window;

import androidx.annotation.NonNull;

import app.base.AppResourceIdsSecondary;
import app.base.LayoutIds;
import app.base.ResourceIds2;
import ui.BaseDialog;
import app.util2.Settings2;

import com.brinodex.app.view.CustomSwitch;

import listener.SwitchListener;

public class SwitchDialog extends BaseDialog {
    private SwitchListener listener;

    public SwitchDialog(@NonNull Context context){
        super(context);
    }

    public static void onSecondToggled(SwitchDialog dialog, boolean value) {
        dialog.saveSecondSetting(value);
    }

    public static void onFirstToggled(SwitchDialog dialog, boolean value) {
        dialog.saveFirstSetting(value);
    }

    /**
     * Order: store the value, re-read it into the switch so it shows what was saved, then pass the
     * toggled flag to the listener if one is set.
     */
    private final void saveFirstSetting(boolean flag) {
        Settings2.playVideoInBackground.set(this.getContext(), Boolean.valueOf(flag));
        this.refreshFirstSwitch();
        SwitchListener listener1 = this.listener;
        if(listener1 != null) {
            listener1.onSwitchChanged(flag);
        }

    }

    /**
     * Unlike the first switch, this change is saved and shown but reported to no listener.
     */
    private final void saveSecondSetting( boolean flag) {
        Settings2.resumeAudioQueueAfterVideo.set(this.getContext(), Boolean.valueOf(flag));
        this.refreshSecondSwitch();
    }

    private final void refreshFirstSwitch() {
        CustomSwitch customSwitch = this.findViewById(ResourceIds2.switch_play_in_background);
        // Unboxing the stored value throws on a null or non-Boolean value.
        customSwitch.setChecked(Settings2.playVideoInBackground.get(this.getContext()));
    }

    private final void refreshSecondSwitch() {
        CustomSwitch customSwitch = this.findViewById(ResourceIds2.switch_resume_audio_queue);
        customSwitch.setChecked(Settings2.resumeAudioQueueAfterVideo.get(this.getContext()));
    }

    private final void bindFirstSwitch() {
        CustomSwitch customSwitch = this.findViewById(ResourceIds2.switch_play_in_background);
        customSwitch.setChecked(Settings2.playVideoInBackground.get(this.getContext()));
        // The listener is attached after the initial setChecked, so that call reaches neither
        // toggle handler of this dialog.
        CustomSwitch.CheckedChangeListener checkedListener = new FirstSwitchListener(this);
        customSwitch.setOnCheckedChangeListener(checkedListener);
    }

    private final void bindSecondSwitch() {
        CustomSwitch customSwitch = this.findViewById(ResourceIds2.switch_resume_audio_queue);
        customSwitch.setChecked(Settings2.resumeAudioQueueAfterVideo.get(this.getContext()));
        CustomSwitch.CheckedChangeListener checkedListener = new SecondSwitchListener(this);
        customSwitch.setOnCheckedChangeListener(checkedListener);
    }

    @Override
    public int getLayoutId() {
        return LayoutIds.dialog_video_settings;
    }

    @Override
    public void initViews() {
        Window window = this.getWindow();
        // 80 is Gravity.BOTTOM, matching the bottom animation resource set next.
        window.setGravity(80);
        window.setWindowAnimations(AppResourceIdsSecondary.dialog_anim_bottom);

        // Both bindings look up their switches in this dialog's layout, so they need the content
        // view from getLayoutId to be in place.
        this.bindFirstSwitch();
        this.bindSecondSwitch();

    }

    /**
     * A null listener is allowed; toggles are still saved.
     */
    public void setListener(SwitchListener switchListener) {
        this.listener = switchListener;
    }
}
