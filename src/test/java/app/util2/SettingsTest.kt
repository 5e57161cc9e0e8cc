/*
 * Checks that the typed setting objects in Settings2 and the key constants read through the pref
 * helpers share the same stored values. The first test writes through the typed objects and reads
 * back with getPref, called both as a function and as an extension. It then checks a saved
 * timestamp and the selected tab in the other direction. The second test covers defaults, a saved
 * time's presence, a counter bumped through two routes, and clearing a flag.
 */
package app.util2

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun valueWrittenUnderOneNameIsReadUnderTheOther() {
        // Settings screen writes these; the core service reads them through the prefs helpers.
        Settings2.restrictToWifi.write(context, true)
        Settings2.tcpPort.write(context, 6891)
        Settings2.autoShutdownEnabled.write(context, true)
        Settings2.powerManagerBatteryLevel.enabled.write(context, true)
        Settings2.powerManagerBatteryLevel.write(context, 30)
        val prefs = defaultPrefs(context)
        assertTrue(getPref(prefs, Settings2.WIFI_ONLY))
        assertEquals(6891, getPref(prefs, Settings2.PORT))
        assertTrue(getPref(prefs, Settings2.AUTO_SHUTDOWN))
        // The battery level setting has a nested enabled flag stored apart from the level value.
        assertTrue(prefs.getPref(Settings2.BATTERY_SAVER.enabled))
        assertEquals(30, prefs.getPref(Settings2.BATTERY_SAVER))

        Settings2.bornOn.saveCurrentTime(context)
        assertTrue(context.defaultPrefs().getPref(Settings2.BORN_ON) > 0L)
        // Written through the constant and read through the typed object, the reverse of the
        // writes above.
        Settings2.SELECTED_TAB.set(prefs, 2)
        assertEquals(2, Settings2.bottomNavigationIndex.get(context))
    }

    @Test
    fun defaultsCountersAndClear() {
        val prefs = context.defaultPrefs()
        assertTrue(Settings2.systemThemeEnabled.get(context))
        // With nothing written in this test, the typed objects report their defaults: true for
        // system theme, 5 for the limit.
        assertEquals(5, Settings2.autoManageLimit.read(context))
        assertFalse(containsPref(prefs, Settings2.LAST_FEEDBACK_DISMISS))
        Settings2.LAST_FEEDBACK_DISMISS.saveCurrentTime(context)
        assertTrue(prefs.containsPref(Settings2.LAST_FEEDBACK_DISMISS))

        // persist followed by one increment through the constant gives 2, so both routes update
        // the same key.
        Settings2.totalSearchesStarted.persist(context)
        prefs.increment(Settings2.TOTAL_SEARCHES_STARTED)
        assertEquals(2, prefs.getPref(Settings2.totalSearchesStarted))

        Settings2.autoStartOnBoot.write(context, true)
        Settings2.autoStartOnBoot.clear(context)
        // After clear the read falls back to its default of false.
        assertFalse(Settings2.autoStartOnBoot.read(context))
    }
}
