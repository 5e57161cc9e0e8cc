/*
 * Takes a one-time snapshot of the battery from the sticky battery-changed broadcast. It derives a
 * charging flag and a whole-number percentage from that snapshot. The read factory returns null
 * when no broadcast is available, and the derived values are fixed once the object is built.
 */
package app.util2

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import kotlin.math.floor

class BatteryStatus private constructor(private val level: Int, private val status: Int, private val scale: Int, val isPlugged: Boolean) {

    companion object {
        fun read(context: Context): BatteryStatus? {
            val filter = IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            // Registering a null receiver subscribes to nothing and only returns the last sticky
            // battery intent, or null.
            val batteryStatus = context.registerReceiver(null, filter);
            if (batteryStatus != null) {
                val level: Int = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                val status: Int = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                val scale: Int = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
                // Any positive plugged value counts as connected to power, so the -1 default for a
                // missing extra reads as unplugged.
                val plugged: Int = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
                return BatteryStatus(level, status, scale,
                     plugged > 0);
            }
            return null;
        }
    }

    val isCharging: Boolean = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL
    /**
     * Example: level 45 with scale 200 gives floor(4500.0 / 200) = 22, and a scale of zero gives 0
     * instead of dividing.
     */
    val percent: Int = if (scale != 0) { floor((level * 100.0) / scale).toInt() } else { 0 }

}
