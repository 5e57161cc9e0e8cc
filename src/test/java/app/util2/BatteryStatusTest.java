/*
 * Checks that BatteryStatus.read turns the sticky battery-changed broadcast into a percentage plus
 * charging and plugged flags. The sticky helper posts an intent with level, scale, status and plug
 * extras, then reads the status back at once.
 */
package app.util2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import org.robolectric.RuntimeEnvironment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BatteryStatusTest {
    private static BatteryStatus sticky(int level, int scale, int status, int plugged) {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, scale)
                .putExtra(BatteryManager.EXTRA_STATUS, status).putExtra(BatteryManager.EXTRA_PLUGGED, plugged);
        // Sticky, so read finds this intent as the latest battery state without a receiver having
        // been registered beforehand.
        context.sendStickyBroadcast(intent);
        return BatteryStatus.Companion.read(context);
    }

    @Test
    public void readsTheStickyBatteryIntent() {
        // A level of 45 on a scale of 50 gives 45 * 100 / 50 = 90 percent. A plug value of 1
        // counts as plugged.
        BatteryStatus charging = sticky(45, 50, BatteryManager.BATTERY_STATUS_CHARGING, 1);
        assertEquals(90, charging.getPercent());
        assertTrue(charging.isCharging());
        assertTrue(charging.isPlugged());
        // A scale of 0 must yield 0 percent.
        BatteryStatus draining = sticky(10, 0, BatteryManager.BATTERY_STATUS_DISCHARGING, 0);
        assertEquals(0, draining.getPercent());
        assertFalse(draining.isCharging());
    }
}
