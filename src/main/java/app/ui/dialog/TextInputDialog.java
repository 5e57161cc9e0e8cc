/*
 * Collects one line of text in a themed dialog and hands it to a string callback. The constructor
 * stores the callback and the starting text, and initViews themes the views and fills the field
 * with that text. Submit closes the dialog and passes the trimmed input; cancel only closes it.
 * With no callback, submit does nothing and the dialog stays open.
 */
package app.ui.dialog;

import android.content.Context;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import app.base.LayoutIds;
import app.base.ResourceIds;
import app.base.ResourceIds2;
import callbacks.StringCallback;
import ui.BaseDialog;
import app.util2.ThemeColors;

public class TextInputDialog extends BaseDialog implements View.OnClickListener {

  /**
   * Set at construction (the port dialog sets it before it shows). It seeds the field when views
   * are built.
   */
  protected String initialText;

  /**
   * Assigned only in initViews, which must run before onClick reads it.
   */
  private EditText input;

  protected StringCallback listener;

  public TextInputDialog(@NonNull Context context, StringCallback listener, String initialText) {
    super(context);

    this.listener = listener;
    this.initialText = initialText;
  }

  @Override
  public int getLayoutId() {
    return LayoutIds.TEXT_INPUT_LAYOUT;
  }

  @Override
  public void initViews() {
    LinearLayout layout = findViewById(ResourceIds2.dialogLayout);

    ThemeColors.setLayoutBackground(getContext(), layout);

    TextView titleView = findViewById(ResourceIds2.dialogTitle);

    TextView cancelButton = findViewById(ResourceIds2.cancelButton);
    cancelButton.setOnClickListener(this);
    ThemeColors.setDisabledTextColors(getContext(), titleView, cancelButton);

    TextView notificationsLabel = findViewById(ResourceIds2.dialogMessage);
    ThemeColors.setSecondaryTextColors(getContext(), notificationsLabel);

    TextView downloadButton = findViewById(ResourceIds2.submitButton);
    ThemeColors.setHighlightTextColors(getContext(), downloadButton);
    downloadButton.setOnClickListener(this);

    findViewById(ResourceIds2.firstDivider).setBackgroundColor(ThemeColors.getBackgroundColor(getContext()));
    findViewById(ResourceIds2.secondDivider).setBackgroundColor(ThemeColors.getBackgroundColor(getContext()));

    input = findViewById(ResourceIds2.inputField);
    input.setTextColor(ThemeColors.getDisabledTextColor(getContext()));
    input.setBackgroundResource(ThemeColors.isDarkTheme(getContext()) ? ResourceIds.backgroundDark : ResourceIds.backgroundLight);
    // Text input with the URI variation, which keyboards can use to offer a URI-friendly layout.
    input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
    input.setText(this.initialText);
  }

  @Override
  public void onClick(View view) {
    int view_id = view.getId();
    if (view_id == ResourceIds2.cancelButton) {
      dismiss();
    } else if (view_id == ResourceIds2.submitButton) {
      if (listener != null) {
        // The dialog is dismissed before the callback runs, and the field is still referenced, so
        // its text can be read afterwards.
        dismiss();
        // Spaces at both ends are dropped, so "  8080 " reaches the callback as "8080".
        listener.onValue(input.getText().toString().trim());
      }
    }
  }
}
