/*
 * Runs the settings screen against a live CoreService under Robolectric with native graphics.
 * startCore plays the system's part: it takes the service intent the app started, builds the
 * service from it, registers its binder for bindService, connects the handle and waits for the
 * core to report started. stopCore undoes this after each test. Each test opens the activity with
 * open, which lays out and draws the whole window, then clicks rows and fills dialogs. It checks
 * the stored Settings2 values, the texts on screen and what the engine reports through logs or
 * EngineState. await drives the main looper between checks so background work can finish.
 */
package com.brinodex.app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.brinodex.app.main.MainActivity;
import com.brinodex.app.service.CoreService;
import com.brinodex.app.service.CoreServiceHandle;
import com.brinodex.btlib.session.SessionHolder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import app.base.AppResourceIds;
import app.base.ResourceIds;
import app.base.ResourceIds2;
import app.util2.Settings2;
import app.util2.ThemeColors;
import core.EngineState;
import core.NativeBridge;

/** The settings screen as the drawer opens it, drawn as a device draws it, applying its values to the running core service. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingActivityTest {
    /**
     * One magnet link, passed as both source and name, for the torrent added in the Wi-Fi test.
     */
    private static final String MAGNET = "magnet:?xt=urn:btih:0123456789ABCDEF0123456789ABCDEF01234567&dn=song";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Only startCore sets this; tests that never start the core leave it null, which stopCore
     * checks before touching it.
     */
    private ServiceController<CoreService> service;

    /** What the system does for the app's startService and bindService calls. */
    private void startCore() {
        // The handle's startService only records an intent in the shadow application; the service
        // itself is built from that intent on the next line.
        CoreServiceHandle.instance.startService();
        Intent started = shadowOf(app).getNextStartedService();
        service = Robolectric.buildService(CoreService.class, started).create().startCommand(0, 1);
        // Without this mapping Robolectric's bindService would not deliver the service's binder to
        // the connection the handle makes below.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(started, new ComponentName(app, CoreService.class),
                service.get().onBind(started));
        CoreServiceHandle.instance.connect(app);
        await(() -> service.get().isCoreStarted());
    }

    @After
    public void stopCore() {
        CoreServiceHandle.instance.disconnect();
        // When a session exists, the service is asked to quit and the test waits for the session
        // to clear before destroying the service, so the next test starts without one.
        if (service != null && SessionHolder.getSession() != null) {
            service.get().quit();
            await(() -> SessionHolder.getSession() == null);
        }
        if (service != null) service.destroy();
    }

    /**
     * Tries up to 400 times. Each pass advances the main looper's clock by 100 ms and sleeps 25 ms
     * of real time, so background threads get about ten real seconds and the looper forty
     * simulated seconds. The final assertTrue fails the test if the condition never held.
     */
    private static void await(BooleanSupplier condition) {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue(condition.getAsBoolean());
    }

    private static SettingActivity open() {
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        View root = activity.getWindow().getDecorView();
        // Drawing the whole decor view into a bitmap of its own size runs each view's draw code
        // under native graphics, so an exception thrown while drawing fails the test here.
        root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
        return activity;
    }

    /**
     * Asserts the row is on screen, clicks it, runs pending main-looper work and returns the
     * newest dialog cast to the caller's type. The cast is unchecked, so a wrong type fails only
     * where the result is used.
     */
    private static <T extends Dialog> T click(View row) {
        assertTrue(row.isShown());
        row.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        @SuppressWarnings("unchecked") T dialog = (T) ShadowDialog.getLatestDialog();
        return dialog;
    }

    private static void tap(View view) {
        // A down event and then an up event at (0,0), sent through dispatchTouchEvent rather than
        // performClick, pass through the view's touch handling as a finger would.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void pick(Dialog picker, int position) {
        ((SeekBar) picker.findViewById(ResourceIds2.seekBar)).setProgress(position);
        picker.findViewById(ResourceIds2.okButton).performClick();
    }

    /**
     * Matches the text anywhere in any captured log message, not only at its start.
     */
    private static boolean logged(String text) {
        return ShadowLog.getLogs().stream().anyMatch(item -> item.msg.contains(text));
    }

    @Test
    public void limitsArePickedStoredAndShown() {
        startCore();
        SettingActivity activity = open();
        // Positions 4, 2 and 10 are expected to store 5, 3 and 0. The connection row's value is
        // read back from autoManageLimit and shown as the no-limit text.
        pick(click(activity.findViewById(ResourceIds.downloadLimitRow)), 4);
        pick(click(activity.findViewById(ResourceIds.uploadLimitRow)), 2);
        pick(click(activity.findViewById(ResourceIds.connectionLimitRow)), 10);
        assertEquals(5, (int) Settings2.downloadLimit.read(app));
        assertEquals(3, (int) Settings2.uploadLimit.read(app));
        assertEquals(0, (int) Settings2.autoManageLimit.read(app));
        assertEquals(activity.getString(AppResourceIds.speedLimitFormat, 5),
                ((TextView) activity.findViewById(ResourceIds.downloadLimitText)).getText().toString());
        assertEquals(activity.getString(AppResourceIds.noLimit),
                ((TextView) activity.findViewById(ResourceIds.connectionLimitText)).getText().toString());
    }

    @Test
    public void aNewPortMakesTheEngineListenOnItAndANonNumericOneIsRefused() {
        startCore();
        SettingActivity activity = open();
        TextView portText = activity.findViewById(ResourceIds.portText);
        // "abc" is not numeric and "" is empty. Neither may change the shown port or appear in an
        // engine listen log, and only "6891" is expected to be stored.
        for (String entry : new String[]{"abc", "", "6891"}) {
            Dialog dialog = click(activity.findViewById(ResourceIds.portRow));
            ((EditText) dialog.findViewById(ResourceIds2.inputField)).setText(entry);
            dialog.findViewById(ResourceIds2.submitButton).performClick();
            if (!entry.equals("6891")) {
                assertNotSame(entry, portText.getText().toString());
                assertFalse(logged("0.0.0.0:" + entry + "s"));
            }
        }
        assertEquals(6891, (int) Settings2.PORT.read(app));
        assertEquals("6891", portText.getText().toString());
        // The engine's log line can come after the dialog has closed, so the test waits for it
        // instead of checking once.
        await(() -> logged("listenOn(0.0.0.0:6891s"));
    }

    @Test
    public void withTheMainScreenStoppedThePortDialogAndTheDownloadLimitReachTheEngine() {
        startCore();
        // The main activity is set up, then paused and stopped, so the settings screen runs with
        // the main screen in the background.
        Robolectric.buildActivity(MainActivity.class).setup().pause().stop();
        SettingActivity activity = open();
        Dialog dialog = click(activity.findViewById(ResourceIds.portRow));
        assertEquals("Incoming port", ((TextView) dialog.findViewById(ResourceIds2.dialogTitle)).getText().toString());
        EditText input = dialog.findViewById(ResourceIds2.inputField);
        assertEquals(InputType.TYPE_CLASS_NUMBER, input.getInputType());
        input.setText("6882");
        assertTrue(dialog.findViewById(ResourceIds2.submitButton).isShown());
        dialog.findViewById(ResourceIds2.submitButton).performClick();
        pick(click(activity.findViewById(ResourceIds.downloadLimitRow)), 4);
        // Position 4 stores 5, as in the limits test; both the new listen address and that limit
        // must reach the engine.
        await(() -> EngineState.listenAddress().startsWith("0.0.0.0:6882s,") && EngineState.downloadLimit() == 5);
    }

    @Test
    public void wifiOnlyStopsTransfersOnMobileData() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is connected mobile data, so the Wi-Fi restriction takes effect as
        // soon as it is switched on.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        // restrictToWifi is cleared before the core starts, so the torrent may transfer at first.
        Settings2.restrictToWifi.write(app, false);
        startCore();
        CoreServiceHandle.instance.addTorrent(false, MAGNET, MAGNET);
        await(() -> NativeBridge.getTorrentCount() == 1);
        // Advancing 31 simulated seconds runs the service's delayed main-looper work; a held wake
        // lock then shows the transfer is running.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        await(() -> ShadowPowerManager.getLatestWakeLock().isHeld());

        // Tapping the confirm switch stores WIFI_ONLY. After another 31 seconds the wake lock must
        // be released, which is how the test sees that transfers stopped on mobile data.
        tap(open().findViewById(ResourceIds.confirmSwitch));
        assertTrue(Settings2.WIFI_ONLY.read(app));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        await(() -> !ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void aFolderInAppStorageIsSavedAndWarnsOnce() {
        // With external storage mounted, getExternalFilesDir returns a folder inside app storage,
        // which is the case that triggers the warning.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        startCore();
        File folder = app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        Settings2.downloadDirectory.write(app, folder.getAbsolutePath());
        SettingActivity activity = open();

        // First pass: confirming the folder that is already set saves it and shows a warning
        // dialog. Ticking the warning's checkbox before dismissing it is expected to keep the
        // warning from showing again.
        AlertDialog picker = click(activity.findViewById(ResourceIds.downloadFolderRow));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog warning = ShadowDialog.getLatestDialog();
        assertNotSame(picker, warning);
        assertEquals(folder.getAbsolutePath(), Settings2.downloadDirectory.read(app));
        ((CheckBox) warning.findViewById(ResourceIds2.checkbox)).setChecked(true);
        warning.dismiss();

        picker = click(activity.findViewById(ResourceIds.downloadFolderRow));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Second pass: the newest dialog is still the picker, so no second warning was shown.
        assertSame(picker, ShadowDialog.getLatestDialog());
    }

    @Test
    public void darkThemeRecoloursTheScreen() {
        SettingActivity activity = open();
        activity.findViewById(ResourceIds.darkModeRow).performClick();
        assertTrue(ThemeColors.isDarkTheme(activity));
        assertEquals(View.VISIBLE, activity.findViewById(ResourceIds.darkModeCheck).getVisibility());
        // In the dark theme the root background is expected to equal the theme's primary text
        // colour, and the section header text to use another colour. Opening a fresh activity then
        // checks that the theme choice persists.
        int background = ((ColorDrawable) activity.findViewById(ResourceIds.rootLayout).getBackground()).getColor();
        assertEquals(ThemeColors.getPrimaryTextColor(activity), background);
        assertNotEquals(background, ((TextView) activity.findViewById(ResourceIds.sectionHeaderText)).getCurrentTextColor());
        assertTrue(ThemeColors.isDarkTheme(open()));
    }

    @Test
    public void startOnBootStartsTheServiceAtBoot() {
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is forced to 30 so the screen offers the start-on-boot switch. The finally block
        // restores the real value, since the static field would otherwise carry over into later
        // tests.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 30);
        try {
            tap(open().findViewById(ResourceIds.sdkFeatureSwitch));
            // Once the switch is on, a BOOT_COMPLETED broadcast must start CoreService.
            app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(CoreService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void theStartOnBootSwitchSitsInLineWithItsLabel() {
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 30);
        try {
            SettingActivity activity = open();
            View label = activity.findViewById(ResourceIds.sdkFeatureLabel);
            View toggle = activity.findViewById(ResourceIds.sdkFeatureSwitch);
            assertTrue(label.isShown() && toggle.isShown());
            // The vertical centres of the label and the switch must match within one pixel; for
            // example, a label from 10 to 50 has centre 30, so a switch from 18 to 40 (centre 29)
            // passes.
            assertEquals((label.getTop() + label.getBottom()) / 2f, (toggle.getTop() + toggle.getBottom()) / 2f, 1f);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }
}
