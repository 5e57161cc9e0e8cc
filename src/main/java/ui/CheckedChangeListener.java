/*
 * Checkbox listener that stores each new checked state, through AppUtils, as the app-storage
 * warning dismissed flag.
 */
package ui;

import android.widget.CompoundButton;

public final class CheckedChangeListener implements CompoundButton.OnCheckedChangeListener {

    @Override
    public final void onCheckedChanged(CompoundButton checkbox, boolean checked) {
        AppUtils.onCheckboxChanged(checkbox, checked);
    }
}
