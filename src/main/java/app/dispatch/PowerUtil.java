/*
 * Reports whether the device is in Doze idle mode via PowerManager.isDeviceIdleMode, available
 * from API 23.
 */
package app.dispatch;

import android.os.PowerManager;

public final class PowerUtil {

    public static boolean isDeviceIdle(PowerManager pm) {
        return pm.isDeviceIdleMode();
    }
}
