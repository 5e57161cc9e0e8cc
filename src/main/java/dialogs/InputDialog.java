/*
 * Builds a themed two-field input dialog with cancel and submit buttons. initViews looks up and
 * colors the views, picking dark or light resources once, and attaches an InputFirstWatcher and an
 * InputSecondWatcher whose afterTextChanged calls reach the static notify methods, which re-run
 * updateSubmitState. A submit click hands both field texts to the LoginCallback's onLogin, a
 * cancel click calls onCancel, and both then dismiss. setPresetText only affects the first field
 * if it is called before initViews, the only place presetText is read.
 */
package dialogs;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import app.base.ColorIds;
import app.base.LayoutIds;
import app.base.ResourceIds;
import app.base.ResourceIds2;
import ui.BaseDialog;
import app.util2.ThemeColors;
import app.login.LoginCallback;

public class InputDialog extends BaseDialog implements View.OnClickListener {
    /**
     * May stay null; clicks then only dismiss the dialog.
     */
    private LoginCallback listener;
    private String presetText;
    /**
     * The two fields and submitButton are assigned in initViews; updateSubmitState reads all
     * three, so it must not run before they are set.
     */
    private EditText firstField;
    private EditText secondField;
    private TextView submitButton;

    public InputDialog(@NonNull Context context) {
        super(context);
    }

    // Called by the text watchers of the two fields
    public static void notifySecondFieldChanged(InputDialog dialog, Editable editable) {
        dialog.onSecondFieldChanged(editable);
    }

    public static void notifyFirstFieldChanged(InputDialog dialog, Editable editable) {
        dialog.onFirstFieldChanged(editable);
    }

    /**
     * Submit is enabled only when both fields are non-empty; "ab" and "" disables it, while a lone
     * space counts as non-empty.
     */
    private void updateSubmitState() {
        String firstText = firstField.getText().toString();
        String secondText = secondField.getText().toString();
        boolean enabled = !TextUtils.isEmpty(firstText) && !TextUtils.isEmpty(secondText);
        submitButton.setEnabled(enabled);
    }

    /**
     * The Editable argument is ignored; the state is recomputed from both fields, so an edit to
     * either field has the same effect.
     */
    private void onFirstFieldChanged(Editable s) {
        updateSubmitState();
    }

    private void onSecondFieldChanged(Editable s) {
        updateSubmitState();
    }

    @Override
    public int getLayoutId() {
        return LayoutIds.dialogInput;
    }

    @Override
    public void initViews() {
        LinearLayout root = findViewById(ResourceIds2.dialogRoot);
        ThemeColors.setLayoutBackground(getContext(), root);
        TextView title = findViewById(ResourceIds2.inputTitle);
        ThemeColors.setDisabledTextColors(getContext(), title);
        // Read once and reused for the icons, the field backgrounds and the submit text color.
        boolean dark = ThemeColors.isDarkTheme(getContext());
        ImageView icon1 = findViewById(ResourceIds2.firstIcon);
        int iconResId;
        if (dark) {
            iconResId = ResourceIds.iconDark;
        } else {
            iconResId = ResourceIds.iconLight;
        }
        icon1.setBackgroundResource(iconResId);
        TextView hint1 = findViewById(ResourceIds2.firstTip);
        ImageView icon2 = findViewById(ResourceIds2.secondIcon);
        icon2.setBackgroundResource(iconResId);

        TextView hint2 = findViewById(ResourceIds2.secondTip);
        ThemeColors.setSecondaryTextColors(getContext(), hint1, hint2);
        int textColor = ThemeColors.getDisabledTextColor(getContext());
        int hintColor = ThemeColors.getHintTextColor(getContext());
        int fieldBg;
        if (dark) {
            fieldBg = ResourceIds.inputBackgroundDark;
        } else {
            fieldBg = ResourceIds.inputBackgroundLight;
        }
        firstField = findViewById(ResourceIds2.firstInput);
        secondField = findViewById(ResourceIds2.secondInput);

        firstField.setTextColor(textColor);
        firstField.setHintTextColor(hintColor);
        firstField.setBackgroundResource(fieldBg);

        secondField.setTextColor(textColor);
        secondField.setHintTextColor(hintColor);
        secondField.setBackgroundResource(fieldBg);

        View divider = findViewById(ResourceIds2.divider);
        divider.setBackgroundColor(ThemeColors.getBackgroundColor(getContext()));

        submitButton = findViewById(ResourceIds2.submitButton);

        // The first watcher is attached before the preset text is set, so setText already runs
        // updateSubmitState; secondField and submitButton are assigned above, which that call
        // needs.
        firstField.addTextChangedListener(new InputFirstWatcher(this));
        if (!TextUtils.isEmpty(presetText)) {
            firstField.setText(presetText);
        }
        secondField.addTextChangedListener(new InputSecondWatcher(this));

        TextView cancelButton = findViewById(ResourceIds2.cancelButton);
        cancelButton.setTextColor(textColor);
        View bottomDivider = findViewById(ResourceIds2.bottomDivider);
        bottomDivider.setBackgroundColor(ThemeColors.getBackgroundColor(getContext()));
        cancelButton.setOnClickListener(this);
        submitButton.setOnClickListener(this);
        // The submit button's enabled state only changes when a watched field's text changes, as
        // in the preset step above.
        submitButton.setTextColor(ContextCompat.getColor(getContext(), dark ? ColorIds.submitTextDark : ColorIds.submitTextLight));
    }

    public void setListener(LoginCallback callback) {
        this.listener = callback;
    }

    public void setPresetText(String text) {
        this.presetText = text;
    }

    @Override
    public void onClick(View view) {
        // Any id other than the two buttons is ignored.
        int id = view.getId();
        if (id == ResourceIds2.cancelButton) {
            if (listener != null) {
                listener.onCancel();
            }
            dismiss();
        } else if (id == ResourceIds2.submitButton) {
            // Both texts are read at click time, and the callback runs before dismiss.
            if (listener != null) {
                listener.onLogin(
                        firstField.getText().toString(),
                        secondField.getText().toString()
                );
            }
            // Dismisses even when no listener is set.
            dismiss();
        }
    }
}
