/*
 * Passes each index tapped in the speed list back through SpeedDialog.notifySelected to that
 * dialog's listener, if one is set.
 */
package app.ui.dialogs;

import listener.ItemSelectListener;

public final class ItemSelectForwarder implements ItemSelectListener {
    public final SpeedDialog owner;

    @Override
    public final void onItemSelected(int index) {
        SpeedDialog.notifySelected(this.owner, index);
    }

    public ItemSelectForwarder(SpeedDialog owner){
        this.owner = owner;
    }
}
