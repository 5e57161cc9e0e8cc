/*
 * Shows a dialog from the dialogUpsell layout, with a title, a text, an upgrade button and a close
 * button, all coloured from the theme in initViews. Both buttons route to onClick, which always
 * dismisses the dialog first. Only the upgrade button then calls the CloseListener given to the
 * constructor, and a null listener is skipped.
 */
package app.dialogs;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import app.base.LayoutIds;
import app.base.ResourceIds2;
import app.util2.ThemeColors;
import ui.BaseDialog;

/**
 * Offers the upgrade when leaving the app. The upgrade button hands over to the close listener;
 * the close button only closes.
 */
public class UpsellDialog extends BaseDialog implements View.OnClickListener {

    public interface CloseListener {
        void onClosed();
    }

    private final CloseListener listener;

    public UpsellDialog(@NonNull Context context, CloseListener listener) {
        super(context);
        this.listener = listener;
    }

    @Override
    public int getLayoutId() {
        return LayoutIds.dialogUpsell;
    }

    @Override
    public void initViews() {
        ThemeColors.setLayoutBackground(getContext(), findViewById(ResourceIds2.dialogRoot));
        // The close button gets the disabled text colour like the title and the text; only the
        // upgrade button gets the highlight colour.
        ThemeColors.setDisabledTextColors(getContext(), findViewById(ResourceIds2.upsellTitle), findViewById(ResourceIds2.upsellText), findViewById(ResourceIds2.upsellClose));
        TextView upgrade = findViewById(ResourceIds2.upsellUpgrade);
        ThemeColors.setHighlightTextColors(getContext(), upgrade);
        upgrade.setOnClickListener(this);
        findViewById(ResourceIds2.upsellClose).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Dismissal comes before the callback, so the listener always runs with the dialog already
        // closed.
        dismiss();
        if (view.getId() == ResourceIds2.upsellUpgrade && listener != null) {
            listener.onClosed();
        }
    }
}
