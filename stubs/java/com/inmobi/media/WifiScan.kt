// Stand-ins for internal classes of the InMobi ads SDK (not served by any registry; names as the app's
// code uses them): Wi-Fi scan results, their filter and the location-signal settings.
package com.inmobi.media

import java.security.MessageDigest

class WifiScanResult {
    var bssid: String? = null
}

object WifiScanFilter {
    private const val DISCARD_NOMAP = 1

    @JvmStatic
    fun getFilterFlag(wifiFlag: Int): Int = wifiFlag

    /** With the no-map bit set, networks whose SSID opts out of mapping ("_nomap") are dropped. */
    @JvmStatic
    fun shouldDiscard(flag: Int, ssid: String?): Boolean =
        flag and DISCARD_NOMAP != 0 && ssid != null && ssid.endsWith("_nomap")

    @JvmStatic
    fun getHashedValue(value: String?): String? = value?.let {
        MessageDigest.getInstance("SHA-1").digest(it.toByteArray()).joinToString("") { b -> "%02x".format(b) }
    }
}

object LocationSignalsManager {
    class IceConfig {
        var wifiFlag: Int = 0
    }

    @JvmField
    val iceConfig = IceConfig()
}
