/*
 * Passes checked changes of the resume-audio-queue switch to SwitchDialog.onSecondToggled, which
 * saves the value and refreshes the switch without notifying any listener.
 */
package app.ui.dialogs;

import com.brinodex.app.view.CustomSwitch;

public final class SecondSwitchListener implements CustomSwitch.CheckedChangeListener {
    public final SwitchDialog dialog;

    @Override
    public final void onCheckedChanged(boolean value) {
        SwitchDialog.onSecondToggled(this.dialog, value);
    }

    public SecondSwitchListener(SwitchDialog dialog){
        this.dialog = dialog;
    }
}
