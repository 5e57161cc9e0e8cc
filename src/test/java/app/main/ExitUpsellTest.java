package app.main;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import com.brinodex.app.main.MainActivity;
import com.brinodex.app.service.CoreServiceHandle;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.dialogs.UpsellDialog;
import app.media2.TestDatabases;
import com.brinodex.btlib.session.SessionHolder;
import core.NativeBridge;
import start.AppHost;

@RunWith(RobolectricTestRunner.class)
public class ExitUpsellTest {
    private final AppHost host = new AppHost(RuntimeEnvironment.getApplication());

    @After
    public void close() {
        NativeBridge.stopCore();
        host.await(() -> SessionHolder.getSession() == null);
        TestDatabases.closeAll();
    }

    @Test
    public void anUnpaidUserSeesTheUpsellOnTheFifthExitAndNotBefore() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        host.await(CoreServiceHandle.instance::isConnected);
        for (int exit = 1; exit <= 5; exit++) {
            activity.onBackPressed();
            shadowOf(Looper.getMainLooper()).idle();
            Dialog shown = ShadowDialog.getLatestDialog();
            assertEquals("exit " + exit, exit == 5, shown instanceof UpsellDialog);
            shown.dismiss();
        }
    }
}
