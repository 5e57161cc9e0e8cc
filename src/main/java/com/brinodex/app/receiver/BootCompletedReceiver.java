/*
 * On boot, starts CoreService as a foreground service only when every check passes. The checks are
 * an API level of 28 through 30, a BOOT_COMPLETED action, the auto-start setting being on, and the
 * core native library loading with OK. A failed check returns early, and any exception thrown
 * while starting the service is swallowed.
 */
package com.brinodex.app.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.content.ContextCompat;

import app.base.NativeLibLoader;
import com.brinodex.app.service.CoreService;
import app.util2.Settings2;

public class BootCompletedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Only handled on API 28 to API 30.
        if (Build.VERSION.SDK_INT < 28 || 31 <= Build.VERSION.SDK_INT) {
            return;
        }

        if (!Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            return;
        }

        if (!Settings2.autoStartOnBoot.get(context)) {
            return;
        }

        if (!NativeLibLoader.loadCoreLibrary(context).equals(NativeLibLoader.LoadResult.OK)) {
            return;
        }

        try {
            ContextCompat.startForegroundService(
                context, new Intent(context, CoreService.class));
        } catch (Exception exception) {
            // Ignored.
        }
    }
}
