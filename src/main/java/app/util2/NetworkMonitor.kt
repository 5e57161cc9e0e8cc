/*
 * Maps the device's active connection to a NetworkState. Both the instance check and the static
 * lookup read ConnectivityManager afresh on each call.
 */
package app.util2

import android.content.Context
import android.net.ConnectivityManager

/**
 * Reads the active connection from ConnectivityManager on each call; nothing is cached.
 */
class NetworkMonitor private constructor(private val context: Context) {

    /**
     * Only the connected flag of the current state is used, so Wi-Fi, mobile and other connections
     * all give true.
     */
    fun isConnected(): Boolean = currentState(context).isConnected

    companion object {
        /**
         * Builds a new monitor on each call and keeps the application context when there is one.
         */
        @JvmStatic
        fun getInstance(context: Context): NetworkMonitor = NetworkMonitor(context.applicationContext ?: context)

        @JvmStatic
        @Suppress("DEPRECATION")
        fun currentState(context: Context): NetworkState {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            val info = cm?.activeNetworkInfo
            // A missing service, no active network, or a network that is not yet connected all
            // give NOT_CONNECTED.
            if (info == null || !info.isConnected) return NetworkState.NOT_CONNECTED
            return when (info.type) {
                // Ethernet is grouped with Wi-Fi, so a wired link reads as WIFI and has isWifi
                // true.
                ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_ETHERNET -> NetworkState.WIFI
                // Any other connected type falls to OTHER, which is connected but neither Wi-Fi
                // nor mobile.
                ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_MOBILE_DUN -> NetworkState.MOBILE
                else -> NetworkState.OTHER
            }
        }
    }
}
