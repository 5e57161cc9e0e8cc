/*
 * Runs a discovery loop on its own thread. Each round sends one SSDP M-SEARCH datagram, collects
 * replies until a one-second receive timeout, passes each reply as text to onMessage, then sleeps
 * out the rest of the interval. Subclasses supply the socket. The loop ends after requestStop, at
 * the next round's check, or on a socket error.
 */
package app.pairing

import app.ads.request.Logger2
import app.ads.request.Taggable
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.net.SocketException
import java.net.SocketTimeoutException

abstract class SsdpSearchThread(private val intervalMillis: Int, private val onMessage: (String) -> Unit, name: String)
    : Thread(name), Taggable {

    @Volatile
    private var stopRequested = false

    protected abstract fun openSocket(): DatagramSocket

    fun requestStop() {
        stopRequested = true
    }

    override fun run() {
        val socket: DatagramSocket
        try {
            socket = openSocket()
        } catch (ex: SocketException) {
            reportError(ex)
            return
        }
        try {
            socket.use {
                socket.soTimeout = 1000
                while (!stopRequested) {
                    val timeLoopStarted = System.currentTimeMillis()
                    sendSearch(socket)
                    receiveResponses(socket)
                    // E.g. an interval of 5000 ms and a round of 1200 ms leave 3800 ms of sleep; a
                    // round longer than the interval starts the next one at once.
                    val restOfSleepTime = intervalMillis - (System.currentTimeMillis() - timeLoopStarted)
                    if (restOfSleepTime > 0) {
                        sleep(restOfSleepTime)
                    }
                }
            }
        } catch (ex: SocketException) {
            reportError(ex)
        }
    }

    open fun reportError(ex: Throwable) {
        Logger2.logErrorThrowable(this, ex)
    }

    override fun tag(): String = Logger2.tagOf(this)

    private fun receiveResponses(socket: DatagramSocket) {
        // Replies longer than 1024 bytes are cut to the buffer size; the buffer can be reused
        // because String copies the bytes.
        val receiveBuffer = ByteArray(1024)
        do {
            val packet = DatagramPacket(receiveBuffer, receiveBuffer.size)
            try {
                socket.receive(packet)
            } catch (ex: SocketTimeoutException) {
                break
            }
            onMessage(String(packet.data, 0, packet.length))
        } while (true)
    }

    private fun sendSearch(socket: DatagramSocket) {
        // The search goes to the "ssdp.search" setting (host:port) when given.
        val search = System.getProperty("ssdp.search")
        val address = try {
            // With no colon the whole setting is the host and the port falls back to 1900; e.g.
            // "myhost:1901" targets myhost on port 1901.
            search?.let { InetAddress.getByName(it.substringBeforeLast(':')) } ?: findBroadcastAddress()
        } catch (ex: IOException) {
            reportError(ex)
            return
        }
        // When no broadcast address is found, no search is sent this round, but replies are still
        // awaited.
        if (address != null) {
            val packet = DatagramPacket(searchMessage, searchMessage.size, address, search?.substringAfterLast(':', "1900")?.toInt() ?: 1900)
            try {
                socket.send(packet)
            } catch (ex: IOException) {
                reportError(ex)
            }
        }
    }

    companion object BroadcastAddressFinder {
        private val searchMessage =
                "M-SEARCH * HTTP/1.1\nHost: 239.255.255.250:1900\nMan: \"ssdp:discover\"\nST: ut:client:service:pairing\nMX:3\n".toByteArray()

        // broadcast address of the first IPv4 address on a non-loopback interface
        private fun findBroadcastAddress(): InetAddress? = NetworkInterface.getNetworkInterfaces()
                ?.asSequence()
                ?.filter { !it.isLoopback }
                ?.flatMap { it.interfaceAddresses.asSequence() }
                ?.filter { it.address is Inet4Address }
                ?.map { it.broadcast }
                ?.firstOrNull()
    }
}
