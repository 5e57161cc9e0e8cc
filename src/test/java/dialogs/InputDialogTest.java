/*
 * Checks that InputDialog enables its submit button only while both inputs hold text. A click must
 * pass both texts to the LoginCallback's onLogin and close the dialog. The fields are changed one
 * at a time so the enabled state can be checked after each change.
 */
package dialogs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.brinodex.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.login.LoginCallback;

@RunWith(RobolectricTestRunner.class)
public class InputDialogTest {

    @Test
    public void submitNeedsBothFieldsAndHandsBothOn() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        String[] got = new String[2];
        InputDialog dialog = new InputDialog(activity);
        dialog.setListener(new LoginCallback() {
            @Override public void onLogin(String username, String password) { got[0] = username; got[1] = password; }
            @Override public void onFallback() { }
            @Override public void onCancel() { }
        });
        dialog.show();
        EditText first = dialog.findViewById(R.id.firstInput);
        EditText second = dialog.findViewById(R.id.secondInput);
        TextView submit = dialog.findViewById(R.id.submitButton);

        // Submit starts disabled while both fields are empty.
        assertFalse(submit.isEnabled());
        first.setText("me");
        assertFalse(submit.isEnabled());
        second.setText("secret");
        assertTrue(submit.isEnabled());
        // Clearing the first field disables submit again, so the state follows the current text,
        // not whether each field was ever filled.
        first.setText("");
        assertFalse(submit.isEnabled());
        first.setText("me");

        // The click reports the texts in field order, first then second, through onLogin.
        submit.performClick();
        assertArrayEquals(new String[]{"me", "secret"}, got);
        // The dialog closes after a successful submit.
        assertFalse(dialog.isShowing());
    }
}
