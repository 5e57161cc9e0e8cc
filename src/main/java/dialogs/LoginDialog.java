/*
 * Builds a themed login dialog with two fields and a submit button that starts disabled. The
 * LoginFirstWatcher and LoginSecondWatcher attached in initViews call back through the static
 * notify methods into updateSubmitState, enabling submit once both fields are non-empty. A click
 * hides the keyboard and passes both texts to the SubmitCallback's onSubmit; the dialog is not
 * dismissed here, so it stays open after submitting.
 */
package dialogs;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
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
import handles.SubmitCallback;
import ui.AppUtils;

public class LoginDialog extends BaseDialog implements View.OnClickListener {
    /**
     * When null, a submit click does nothing, not even hiding the keyboard.
     */
    private SubmitCallback listener;
    private EditText firstField;
    private EditText secondField;
    private TextView submitButton;

    public LoginDialog(@NonNull Context context) {
        super(context);
    }

    // Called by the text watchers of the two fields
    public static void notifySecondFieldChanged(LoginDialog dialog, Editable editable) {
        dialog.onSecondFieldChanged(editable);
    }

    public static void notifyFirstFieldChanged(LoginDialog dialog, Editable editable) {
        dialog.onFirstFieldChanged(editable);
    }

    /**
     * For example "user" and "" gives false; both non-empty gives true.
     */
    private void updateSubmitState() {
        boolean first = !TextUtils.isEmpty(firstField.getText().toString());
        boolean second = !TextUtils.isEmpty(secondField.getText().toString());
        submitButton.setEnabled(first && second);
    }


    /**
     * The Editable is ignored; both fields are reread each time.
     */
    private void onFirstFieldChanged(Editable s) {
        updateSubmitState();
    }


    private void onSecondFieldChanged(Editable s) {
        updateSubmitState();
    }

    @Override
    public int getLayoutId() {
        return LayoutIds.dialogLogin;
    }

    @Override
    public void initViews() {
        LinearLayout root = findViewById(ResourceIds2.dialogRoot);
        ThemeColors.setLayoutBackground(getContext(), root);
        TextView title = findViewById(ResourceIds2.inputTitle);
        firstField = findViewById(ResourceIds2.firstInput);
        secondField = findViewById(ResourceIds2.secondInput);
        ThemeColors.setDisabledTextColors(getContext(), title);
        // Chooses between the dark and light field drawable and submit text color.
        boolean dark = ThemeColors.isDarkTheme(getContext());
        int textColor = ThemeColors.getDisabledTextColor(getContext());
        int hintColor = ThemeColors.getHintTextColor(getContext());
        int fieldDrawable;
        if (dark) {
            fieldDrawable = ResourceIds.inputBackgroundDark;
        } else {
            fieldDrawable = ResourceIds.inputBackgroundLight;
        }
        firstField.setTextColor(textColor);
        firstField.setHintTextColor(hintColor);
        firstField.setBackgroundResource(fieldDrawable);

        secondField.setTextColor(textColor);
        secondField.setHintTextColor(hintColor);
        secondField.setBackgroundResource(fieldDrawable);

        submitButton = findViewById(ResourceIds2.submitButton);
        View divider = findViewById(ResourceIds2.divider);
        divider.setBackgroundColor(ThemeColors.getBackgroundColor(getContext()));
        // Starts disabled; only a later text change in a watched field can enable it.
        submitButton.setEnabled(false);
        submitButton.setTextColor(ContextCompat.getColor(getContext(), dark ? ColorIds.submitTextDark : ColorIds.submitTextLight));
        submitButton.setOnClickListener(this);
        // Watchers are attached after submitButton is assigned, because their callbacks run
        // updateSubmitState, which uses it.
        firstField.addTextChangedListener(new LoginFirstWatcher(this));
        secondField.addTextChangedListener(new LoginSecondWatcher(this));
    }

    public void setListener(SubmitCallback callback) {
        this.listener = callback;
    }

    @Override
    public void onClick(View view) {
        // Only submitButton has this listener set, so the view id is not checked.
        if (listener != null) {
            // The keyboard is hidden before the callback runs, using secondField as the view.
            AppUtils.hideKeyboard(secondField);
            listener.onSubmit(
                    firstField.getText().toString(),
                    secondField.getText().toString()
            );
        }
    }
}
