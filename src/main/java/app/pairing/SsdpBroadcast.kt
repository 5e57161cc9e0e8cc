package app.pairing

import java.net.DatagramSocket

/**
 * Runs the SSDP search over a plain UDP socket with broadcast enabled and hands each response to
 * the callback.
 */
class SsdpBroadcast(interval: Int, callback: (String) -> Unit) :
    SsdpSearchThread(interval, callback, "SsdpBraodcast") {

    override fun openSocket(): DatagramSocket {
        return DatagramSocket().apply {
            broadcast = true
        }
    }
}
