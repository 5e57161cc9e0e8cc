/*
 * Builds a themed message dialog whose body shows the text given to setMessage, under a hint line
 * formatted with the app name. initViews colors and wires the views; close clicks go through the
 * overridden dismiss, while confirm only notifies the listener and leaves the dialog open.
 */
package dialogs;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import app.base.AppResourceIds;
import app.base.LayoutIds;
import app.base.ResourceIds2;
import ui.BaseDialog;
import app.util2.ThemeColors;
import app.login.DialogHandle;

/**
 * A message dialog with close and confirm buttons. The listener gets showDialogHandle from the confirm
 * button and dismissDialogHandle from every dismiss call.
 */
public class MessageDialog extends BaseDialog implements View.OnClickListener {
    private DialogHandle listener;
    /**
     * Read only in initViews, so it must be set before the views are built; later calls do not
     * update the shown text.
     */
    private String message;

    public MessageDialog(@NonNull Context context) {
        super(context);
    }

    public void setListener(DialogHandle dialogHandle) {
        this.listener = dialogHandle;
    }

    @Override
    public int getLayoutId() {
        return LayoutIds.dialogMessage;
    }

    @Override
    public void initViews() {
        LinearLayout container = findViewById(ResourceIds2.dialogRoot);
        ThemeColors.setLayoutBackground(getContext(), container);

        TextView titleText = findViewById(ResourceIds2.messageTitle);
        TextView titleHint = findViewById(ResourceIds2.messageHint);
        ThemeColors.setSecondaryTextColors(getContext(), new TextView[]{titleHint});
        // The hint string is a format resource filled with the app name string as its argument.
        titleHint.setText(getContext().getString(AppResourceIds.messageHintFormat, getContext().getString(AppResourceIds.appName)));
        TextView mainMsg = findViewById(ResourceIds2.messageText);
        TextView okButton = findViewById(ResourceIds2.messageConfirm);
        ThemeColors.setDisabledTextColors(getContext(), new TextView[]{titleText, mainMsg, okButton});

        mainMsg.setText(message);

        View divider = findViewById(ResourceIds2.divider);
        // 分隔线背景
        divider.setBackgroundColor(ThemeColors.getBackgroundColor(getContext()));
        // 取消
        TextView closeBtn = findViewById(ResourceIds2.messageClose);
        // The close button alone gets the highlight color, unlike the confirm button.
        ThemeColors.setHighlightTextColors(getContext(), new TextView[]{closeBtn});
        closeBtn.setOnClickListener(this);
        okButton.setOnClickListener(this);
    }

    public void setMessage(String str) {
        this.message = str;
    }

    @Override
    public void dismiss() {
        // The base dismiss runs first, so the listener is notified after the dialog starts
        // closing; with no listener it only dismisses.
        super.dismiss();
        if (listener != null) {
            listener.dismissDialogHandle();
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == ResourceIds2.messageClose) {
            dismiss();
        } else if (id == ResourceIds2.messageConfirm) {
            if (listener != null) {
                listener.showDialogHandle();
            }
        }
    }
}
