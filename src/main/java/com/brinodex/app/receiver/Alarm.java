/*
 * Schedules a single wakeup broadcast about one second ahead. When the broadcast arrives, it opens
 * the main screen while holding a partial wake lock. scheduleAlarm registers a PendingIntent that
 * points back at this receiver. onReceive builds a new-task intent for MainActivity and passes it
 * to startActivityChecked, which logs a debug line and skips a null intent.
 */
package com.brinodex.app.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.brinodex.app.main.MainActivity;
import com.safedk.android.utils.Logger;

import java.util.concurrent.TimeUnit;

public class Alarm extends BroadcastReceiver {
    private static final long ONE_SECOND_MILLIS = TimeUnit.SECONDS.toMillis(1);

    /**
     * Returns without scheduling if the alarm service is unavailable. Reusing request code 0 with
     * the same intent gives an equal PendingIntent, so a second call replaces the pending alarm
     * instead of adding another.
     */
    public static void scheduleAlarm(Context context) {
        AlarmManager alarmManager =
            (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        if (alarmManager == null) {
            return;
        }

        Intent intent = new Intent(context, Alarm.class);
        PendingIntent pendingIntent =
            PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        alarmManager.set(AlarmManager.RTC_WAKEUP,
            System.currentTimeMillis() + ONE_SECOND_MILLIS, pendingIntent);
    }

    public static void startActivityChecked(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        context.startActivity(intent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        PowerManager powerManager =
            (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // The lock stays null when the power service is missing, and both acquire and release
        // check for that.
        PowerManager.WakeLock wakeLock = powerManager == null ? null
            : powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "bt:AlarmWakeLock");
        if (wakeLock != null) {
            wakeLock.acquire();
        }

        Intent appIntent = new Intent(context, MainActivity.class);
        // NEW_TASK is required because a receiver's context is not an activity.
        appIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivityChecked(context, appIntent);

        if (wakeLock != null) {
            wakeLock.release();
        }
    }
}
