package app.pairing

import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * Multicast and broadcast UDP based automatic discovery of clients.
 * Every SSDP response describing a pairing client is passed to onClientDiscovered.
 * WARNING: calling start over running discovery will throw
 */
class SsdpDiscovery(private val onClientDiscovered: (SsdpClient) -> Unit) {

    @Synchronized
    fun isStarted() = sockets != null

    @Synchronized
    fun start(interval: Long, unit: TimeUnit) {
        require(!isStarted()) { "already started" }
        val time = unit.toMillis(interval).toInt()
        sockets = arrayOf(
            SsdpBroadcast(time, ::onSsdpResponse),
            SsdpMulticast(time, ::onSsdpResponse)
        ).also { sockets ->
            sockets.forEach {
                it.start()
            }
        }
    }

    @Synchronized
    fun stop() {
        sockets?.forEach { it.requestStop() }
        sockets = null
    }

    private fun parseClient(response: String): SsdpClient? {
        if (response.startsWith("M-SEARCH")) return null
        // each header line becomes a name mapped to its optional value
        val client = Regex("\r?\n").split(response).filter { it.isNotBlank() }.associate {
            val parts = it.split(':', limit = 2)
            val value = if (parts.size == 1 || parts[1].isEmpty()) {
                null
            } else {
                parts[1].trim()
            }
            (parts[0].trim()) to value
        }
        if (client["ST"] != "ut:client:service:pairing")
            return null
        val url = client["LOCATION"]?.toHttpUrlOrNull()
        val ids = client["USN"]?.split(':')
        if (ids == null || ids.size != 2 || url == null) return null
        return SsdpClient(
                ids[1],
                url.host,
                url.port,
                client["FRIENDLYNAME"] ?: url.host,
                client["SERVER"] ?: return null)
    }

    private fun onSsdpResponse(response: String) {
        parseClient(response)?.run(onClientDiscovered)
    }

    private var sockets: Array<SsdpSearchThread>? = null
}
