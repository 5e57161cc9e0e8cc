/*
 * Checks that MessageDialog shows the message it is given and routes its two buttons to the
 * DialogHandle. Confirm calls showDialogHandle and leaves the dialog open; close calls
 * dismissDialogHandle and dismisses it. The StringBuilder records the order of calls, so any extra
 * or repeated call changes the expected text.
 */
package dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.brinodex.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.login.DialogHandle;

@RunWith(RobolectricTestRunner.class)
public class MessageDialogTest {

    @Test
    public void confirmAndCloseReachTheirHandlers() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        StringBuilder calls = new StringBuilder();
        MessageDialog dialog = new MessageDialog(activity);
        // The message is set before show, and the text view must hold it once shown.
        dialog.setMessage("1234");
        dialog.setListener(new DialogHandle() {
            @Override public void showDialogHandle() { calls.append("confirm;"); }
            @Override public void dismissDialogHandle() { calls.append("close;"); }
        });
        dialog.show();
        assertEquals("1234", ((TextView) dialog.findViewById(R.id.messageText)).getText().toString());

        dialog.findViewById(R.id.messageConfirm).performClick();
        assertEquals("confirm;", calls.toString());
        // Confirm does not close the dialog.
        assertTrue(dialog.isShowing());

        dialog.findViewById(R.id.messageClose).performClick();
        assertEquals("confirm;close;", calls.toString());
        // Close both calls its handler and dismisses the dialog.
        assertFalse(dialog.isShowing());
    }
}
