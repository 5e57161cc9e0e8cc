package app.util2

/**
 * The kind of connection the device has now. Wi-Fi and Ethernet count as unmetered, mobile data
 * as mobile.
 */
enum class NetworkState(val isConnected: Boolean, val isWifi: Boolean, val isMobile: Boolean) {
    NOT_CONNECTED(false, false, false),
    WIFI(true, true, false),
    MOBILE(true, false, true),
    OTHER(true, false, false)
}
