package app.pairing

import java.net.DatagramSocket
import java.net.InetAddress
import java.net.MulticastSocket

class SsdpMulticast(interval: Int, callback: (String) -> Unit) :
        SsdpSearchThread(interval, callback, "SsdpMulticast") {

    override fun openSocket(): DatagramSocket {
        return MulticastSocket(1900).apply {
            joinGroup(InetAddress.getByName(System.getProperty("ssdp.group", "239.255.255.250")))
        }
    }

}
