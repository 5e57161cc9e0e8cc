package dialog;

import android.content.Context;
import android.text.InputType;
import android.widget.EditText;

import androidx.annotation.NonNull;

import app.base.LayoutIds;
import app.base.ResourceIds2;
import app.ui.dialog.TextInputDialog;
import callbacks.StringCallback;

/**
 * Asks for the incoming port on a number keyboard; the settings screen sets the current port and
 * the listener that gets the trimmed entry on submit.
 */
public class PortInputDialog extends TextInputDialog {

    public PortInputDialog(@NonNull Context context) {
        super(context, null, "");
    }

    public void setValue(String value) {
        initialText = value;
    }

    public void setListener(StringCallback listener) {
        this.listener = listener;
    }

    @Override
    public int getLayoutId() {
        return LayoutIds.PORT_INPUT_LAYOUT;
    }

    @Override
    public void initViews() {
        super.initViews();
        EditText input = findViewById(ResourceIds2.inputField);
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
    }
}
