/*
 * Robolectric tests that launch the main activity, press back several times and look at the dialog
 * each press shows. One test checks that the upsell dialog appears on the fifth press and on no
 * earlier one. The other turns on the dark theme and reaches the upsell. It then draws the
 * dialog's root view into a bitmap and checks that the title, text and close button contrast with
 * the background. Teardown stops the native core and waits for the session to end before closing
 * the databases.
 */
package app.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.core.graphics.ColorUtils;

import com.brinodex.app.R;

import com.brinodex.app.main.MainActivity;
import com.brinodex.app.service.CoreServiceHandle;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import app.dialogs.UpsellDialog;
import app.media2.TestDatabases;
import app.util2.Settings2;
import com.brinodex.btlib.session.SessionHolder;
import core.NativeBridge;
import start.AppHost;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExitUpsellTest {
    private final AppHost host = new AppHost(RuntimeEnvironment.getApplication());

    @After
    public void close() {
        NativeBridge.stopCore();
        // Waiting for the session to go away keeps the next test from finding the previous core
        // still running.
        host.await(() -> SessionHolder.getSession() == null);
        TestDatabases.closeAll();
    }

    @Test
    public void anUnpaidUserSeesTheUpsellOnTheFifthExitAndNotBefore() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        // Back is pressed only after the service connection is up.
        host.await(CoreServiceHandle.instance::isConnected);
        for (int exit = 1; exit <= 5; exit++) {
            activity.onBackPressed();
            // Idling runs the work that the back press posted, so the dialog exists before it is
            // read.
            shadowOf(Looper.getMainLooper()).idle();
            Dialog shown = ShadowDialog.getLatestDialog();
            // Press 5 must show an UpsellDialog, and presses 1 to 4 must show some other dialog.
            assertEquals("exit " + exit, exit == 5, shown instanceof UpsellDialog);
            // Each dialog is dismissed so the next press starts from a clear screen.
            shown.dismiss();
        }
    }

    @Test
    public void theUpsellReadsInTheDarkTheme() {
        // The theme setting is written before the activity is built, so the activity starts in the
        // dark theme.
        Settings2.darkThemeEnabled.write(RuntimeEnvironment.getApplication(), true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        host.await(CoreServiceHandle.instance::isConnected);
        for (int exit = 1; exit <= 5; exit++) {
            activity.onBackPressed();
            shadowOf(Looper.getMainLooper()).idle();
        }
        Dialog upsell = ShadowDialog.getLatestDialog();
        View root = upsell.findViewById(R.id.dialogRoot);
        // The bitmap has the root view's laid-out size, so the root must already be measured when
        // this runs.
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        for (int id : new int[]{R.id.upsellTitle, R.id.upsellText, R.id.upsellClose}) {
            TextView text = upsell.findViewById(id);
            assertTrue(text.isShown());
            // Pixel (1, 1), near the corner, samples the dialog background. Each text must reach a
            // contrast ratio of at least 3 against it.
            assertTrue(ColorUtils.calculateContrast(text.getCurrentTextColor(), shot.getPixel(1, 1)) >= 3);
        }
    }
}
