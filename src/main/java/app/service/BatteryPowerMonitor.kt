/*
 * Decides when the app enters and leaves a low power mode, using the battery level, the charging
 * state and the battery saver preferences. A receiver for power connect and disconnect events
 * feeds applyPowerState, either at once or through a polling loop of checkRunnable on the given
 * handler. That loop keeps going while pendingCheck is set and no charger is connected. The loop
 * interval grows with the distance between the battery percent and the configured level. Each
 * change of mode or of the saver flag is passed to the service. The lock on this object guards the
 * shared flags.
 */
package app.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import androidx.core.content.edit
import app.ads.request.Logger2
import app.ads.request.Taggable
import app.util2.BatteryStatus
import app.util2.Settings2
import app.util2.defaultPrefs
import app.util2.getPref
import app.util2.putPref
import com.brinodex.app.service.CoreService
import java.util.concurrent.TimeUnit
import kotlin.math.abs

class BatteryPowerMonitor(
    private val handler: Handler,
    private val service: CoreService
) : Taggable {
    private val powerReceiver: BroadcastReceiver
    private val checkRunnable = Runnable { runPendingCheck() }
    /**
     * Recomputed by every applyPowerState call and used by the next scheduleCheck, so the poll
     * interval follows the latest reading.
     */
    private var checkDelay = CHECK_DELAY_MILLIS
    private var lowPowerMode = false
    var isSaverActive = false
        get() = synchronized(this) { field }
        private set
    private var powerConnected: Boolean

    /**
     * Set by forceRecheck and exitLowPowerMode, cleared by enterLowPowerMode; runPendingCheck acts
     * only while it is true, so polling stops once low power mode is entered.
     */
    private var pendingCheck = false

    fun log(message: String) {
        Logger2.logDebug(this, message)
    }

    override fun tag(): String {
        return Logger2.tagOf(this)
    }

    init {
        powerReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                when (intent.action) {
                    Intent.ACTION_POWER_CONNECTED -> {
                        // The state is applied at once and no check is scheduled; a poll already
                        // queued finds powerConnected true and does not reschedule.
                        powerConnected = true
                        applyPowerState()
                    }

                    Intent.ACTION_POWER_DISCONNECTED -> {
                        powerConnected = false
                        forceRecheck()
                    }
                }
            }
        }
        val filter = IntentFilter()
        filter.addAction(Intent.ACTION_POWER_CONNECTED)
        filter.addAction(Intent.ACTION_POWER_DISCONNECTED)
        service.registerReceiver(powerReceiver, filter)

        val status = BatteryStatus.read(service)
        // A null status read counts as unplugged.
        powerConnected = status != null && status.isPlugged
    }

    private fun updateSaverActive(active: Boolean): Boolean {
        val changed: Boolean
        synchronized(this) {
            val saved = isSaverActive
            isSaverActive = active
            changed = active != saved
        }

        // The dismiss-till-next-high-power preference is reset to false only when the saver goes
        // from active to inactive.
        if (changed && !active) {
            val prefs = defaultPrefs(service)
            prefs.edit {
                putPref(
                    Settings2.BATTERY_SAVER_DISMISS_TILL_NEXT_HIGH_POWER,
                    false
                )
            }
        }
        return changed
    }

    private fun enterLowPowerMode(): Boolean {
        var changed: Boolean
        synchronized(this) {
            val wasLowPowerMode = lowPowerMode
            pendingCheck = false
            lowPowerMode = true
            changed = !wasLowPowerMode
        }

        if (changed) {
            log("low power mode")
            service.runStatusTaskIfStarted()
        }
        return changed
    }

    private fun exitLowPowerMode(): Boolean {
        var wasLowPowerMode: Boolean
        synchronized(this) {
            wasLowPowerMode = lowPowerMode
            if (wasLowPowerMode) {
                lowPowerMode = false
                pendingCheck = true
            }
        }

        if (wasLowPowerMode) {
            log("normal power mode")
            service.runStatusTaskIfStarted()
        }
        return wasLowPowerMode
    }

    private fun scheduleCheck() {
        handler.postDelayed(checkRunnable, checkDelay)
    }

    private fun applyPowerState() {
        // When the status can't be read nothing changes, but runPendingCheck still schedules the
        // next poll.
        val status = BatteryStatus.read(service) ?: return

        val plugged = status.isPlugged
        val charging = plugged || status.isCharging

        val prefs = defaultPrefs(service)
        val enabled =
            !charging && prefs.getPref(Settings2.BATTERY_SAVER.enabled)

        val level = prefs.getPref(Settings2.BATTERY_SAVER)
        val belowOrEqual = status.percent <= level
        // Low power mode is left only once the level is 3 or more above the threshold
        val aboveOrEqual = status.percent >= (level + 3)
        // With the level at 20 and the battery at 35%, the delay is 5000 * (15 + 1) = 80000 ms; at
        // exactly 20% it is 5000 ms.
        checkDelay = (CHECK_DELAY_MILLIS * abs(status.percent - level).plus(1))

        var changed = false
        // This reads lowPowerMode before the enter or exit below changes it; with the level at 20,
        // an unplugged battery at 21% that is already in low power mode stays saver-active.
        val saverActive = (!charging && (belowOrEqual || (!aboveOrEqual && lowPowerMode)))
        if (enabled && belowOrEqual) {
            changed = enterLowPowerMode()
        } else if (!enabled || aboveOrEqual) {
            // This path also covers charging, because enabled is false whenever charging is true.
            changed = exitLowPowerMode()
        }

        // updateSaverActive is evaluated first, so the new saver state is stored even when the
        // mode already changed.
        if (updateSaverActive(saverActive) || changed) {
            service.setAllowBackground(saverActive)
        }
    }

    private fun runPendingCheck() {
        val shouldCheck: Boolean
        synchronized(this) {
            // The check runs only if a recheck was requested and no charger is connected;
            // otherwise the loop ends here.
            shouldCheck = pendingCheck && !powerConnected
        }
        if (shouldCheck) {
            applyPowerState()
            scheduleCheck()
        }
    }

    val isLowPowerMode: Boolean
        get() = synchronized(this) { lowPowerMode }

    fun forceRecheck() {
        synchronized(this) {
            pendingCheck = true
        }
        // Removing the queued runnable first leaves at most one pending check.
        handler.removeCallbacks(checkRunnable)
        handler.post(checkRunnable)
    }

    fun release() {
        // This stops both event delivery and any queued poll; the monitor isn't used again after
        // this.
        service.unregisterReceiver2(powerReceiver)
        handler.removeCallbacks(checkRunnable)
    }

    companion object {
        @Deprecated("")
        private val CHECK_DELAY_MILLIS = TimeUnit.SECONDS.toMillis(5L)
    }
}
