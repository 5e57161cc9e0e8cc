/*
 * Robolectric tests of two receivers. The boot broadcast must start CoreService only when the
 * start-on-boot setting is on, and the alarm set by Alarm.scheduleAlarm must open MainActivity
 * when it fires. Broadcasts and pending intents are delivered on the main looper, so each test
 * idles it before checking what was started.
 */
package com.brinodex.app.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;

import com.brinodex.app.main.MainActivity;
import com.brinodex.app.service.CoreService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

import app.util2.Settings2;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void bootStartsTheServiceOnlyWhenStartOnBootIsSet() {
        // The receiver acts on API 28 to 30 only.
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is forced to 30, within that range, and restored in finally so later tests see
        // the real level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 30);
        try {
            app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
            shadowOf(Looper.getMainLooper()).idle();
            // With the setting still off, the broadcast must start no service.
            assertNull(shadowOf(app).getNextStartedService());

            // Once the setting is written, the same broadcast must start CoreService.
            Settings2.autoStartOnBoot.write(app, true);
            app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(CoreService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void theRestartAlarmOpensTheMainScreen() throws Exception {
        // scheduleAlarm registers an RTC_WAKEUP alarm, and its PendingIntent is sent by hand as if
        // the alarm had fired.
        Alarm.scheduleAlarm(app);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
    }
}
