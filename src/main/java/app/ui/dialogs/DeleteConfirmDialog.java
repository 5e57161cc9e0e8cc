/*
 * Dialog that asks the user to confirm deleting the selected items. initViews themes the layout,
 * builds a message from the size of the selected set and routes both buttons to onClick.
 * setSelectedIds must be called before initViews, which reads the set's size; setListener is
 * optional. Cancel only dismisses, while confirm disables its button, notifies the listener if one
 * is set, then dismisses.
 */
package app.ui.dialogs;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import app.base.LayoutIds;
import app.base.ResourceIds2;
import ui.BaseDialog;
import app.util2.ThemeColors;

import java.util.Set;

import listener.ConfirmListener;

public class DeleteConfirmDialog extends BaseDialog implements View.OnClickListener {
    private TextView confirmButton;

    /**
     * Only the set's size is used, and it must be non-null by the time initViews runs.
     */
    private Set<Long> selectedIds;
    private ConfirmListener listener;

    public DeleteConfirmDialog(@NonNull Context context){
        super(context);
    }

    @Override
    public int getLayoutId() {
        return LayoutIds.dialog_delete_confirm;
    }

    @Override
    public void initViews() {
        LinearLayout lin = (LinearLayout)this.findViewById(ResourceIds2.delete_dialog_layout);
        ThemeColors.setLayoutBackground(this.getContext(), lin);
        TextView titleView = (TextView)this.findViewById(ResourceIds2.delete_dialog_title);
        ThemeColors.setSecondaryTextColors(this.getContext(), titleView);

        final TextView messageView = (TextView)this.findViewById(ResourceIds2.delete_dialog_message);
        StringBuilder builder = new StringBuilder("Are you sure to delete ");
        builder.append(this.selectedIds.size()).append(" ");
        String opt = builder.toString();
        int count = this.selectedIds.size();
        // Example: 3 ids give "Are you sure to delete 3 videos?"; 1 or 0 ids take the singular
        // "video?".
        if(count > 1){
            opt = opt + "videos?";
        }else{
            opt = opt + "video?";
        }

        messageView.setText(opt);
        TextView cancelButton = (TextView)this.findViewById(ResourceIds2.delete_dialog_cancel);
        cancelButton.setOnClickListener(this);
        // The message and the cancel button share the disabled text colours, and only confirm gets
        // the highlight colour.
        ThemeColors.setDisabledTextColors(this.getContext(), messageView, cancelButton);
        this.confirmButton = (TextView)this.findViewById(ResourceIds2.delete_dialog_confirm);
        ThemeColors.setHighlightTextColors(this.getContext(), this.confirmButton);
        this.confirmButton.setOnClickListener(this);
        View divider = this.findViewById(ResourceIds2.delete_dialog_line_horizontal);
        divider.setBackgroundColor(ThemeColors.getBackgroundColor(this.getContext()));
        divider = this.findViewById(ResourceIds2.delete_dialog_line_vertical);
        divider.setBackgroundColor(ThemeColors.getBackgroundColor(this.getContext()));
    }

    public void setListener(ConfirmListener confirmListener) {
        this.listener = confirmListener;

    }

    public void setSelectedIds(Set<Long> set) {
        this.selectedIds = set;
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if(id == ResourceIds2.delete_dialog_cancel) {
            // Cancel closes the dialog without calling the listener.
            this.dismiss();
        } else if(id == ResourceIds2.delete_dialog_confirm) {
            // A disabled view no longer delivers clicks, so a second tap before dismissal cannot
            // call onConfirm again.
            this.confirmButton.setEnabled(false);
            ConfirmListener confirmListener = this.listener;
            if(confirmListener != null) {
                confirmListener.onConfirm();
            }

            // Dismisses whether or not a listener was set.
            this.dismiss();
        }

    }

}
