/*
 * Passes checked changes of the background-play switch to SwitchDialog.onFirstToggled, which saves
 * the value and notifies the dialog's listener.
 */
package app.ui.dialogs;

import com.brinodex.app.view.CustomSwitch;

public final class FirstSwitchListener implements CustomSwitch.CheckedChangeListener {

    public final SwitchDialog dialog;

    @Override
    public final void onCheckedChanged(boolean value) {
        SwitchDialog.onFirstToggled(this.dialog, value);
    }

    public FirstSwitchListener(SwitchDialog dialog){
        this.dialog = dialog;
    }
}
