/*
 * Builds a themed option dialog with two icon-and-tip rows, a confirm button and a close button.
 * initViews picks one icon resource by dark or light theme for both icons and fills the first tip
 * from a format string with the app name. Confirm runs the Callback2's execute and then dismisses;
 * close only dismisses.
 */
package dialogs;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import app.base.AppResourceIds;
import app.base.LayoutIds;
import app.base.ResourceIds;
import app.base.ResourceIds2;
import ui.BaseDialog;
import app.util2.ThemeColors;
import callback.Callback2;

public class OptionDialog extends BaseDialog implements View.OnClickListener {
    /**
     * May be null; confirm then just dismisses the dialog.
     */
    private Callback2 listener;

    public OptionDialog(@NonNull Context context) {
        super(context);
    }

    public void setListener(Callback2 callback) {
        this.listener = callback;
    }

    @Override
    public int getLayoutId() {
        return LayoutIds.dialogOption;
    }

    @Override
    public void initViews() {
        LinearLayout root = findViewById(ResourceIds2.dialogRoot);
        ThemeColors.setLayoutBackground(getContext(), root);
        TextView title = findViewById(ResourceIds2.optionTitle);
        int iconResId;
        // The same icon resource is used for both icons below.
        if (ThemeColors.isDarkTheme(getContext())) {
            iconResId = ResourceIds.iconDark;
        } else {
            iconResId = ResourceIds.iconLight;
        }

        ImageView closeIcon = findViewById(ResourceIds2.firstIcon);
        ImageView infoIcon = findViewById(ResourceIds2.secondIcon);
        closeIcon.setBackgroundResource(iconResId);
        infoIcon.setBackgroundResource(iconResId);
        TextView tipText2 = findViewById(ResourceIds2.secondTip);
        TextView tipText1 = findViewById(ResourceIds2.firstTip);
        ThemeColors.setSecondaryTextColors(getContext(), tipText1, tipText2);
        tipText1.setText(getContext().getString(AppResourceIds.optionTipFormat, getContext().getString(AppResourceIds.appName)));
        View divider = findViewById(ResourceIds2.divider);
        divider.setBackgroundColor(ThemeColors.getBackgroundColor(getContext()));
        TextView okButton = findViewById(ResourceIds2.optionConfirm);
        // Title and confirm use the disabled text color, while the close button gets the highlight
        // color.
        ThemeColors.setDisabledTextColors(getContext(), title, okButton);
        okButton.setOnClickListener(this);
        TextView closeButton = findViewById(ResourceIds2.optionClose);
        ThemeColors.setHighlightTextColors(getContext(), closeButton);
        closeButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == ResourceIds2.optionConfirm) {
            // execute runs before dismiss, so the dialog is still showing during the callback.
            if (listener != null) {
                listener.execute();
            }
            dismiss();
        } else if (id == ResourceIds2.optionClose) {
            dismiss();
        }
    }
}
