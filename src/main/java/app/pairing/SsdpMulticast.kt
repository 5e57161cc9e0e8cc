package app.pairing

import java.net.DatagramSocket
import java.net.InetAddress

class SsdpMulticast(interval: Int, callback: (String) -> Unit) :
        SsdpSearchThread(interval, callback, "SsdpMulticast") {

    override fun openSocket(): DatagramSocket {
        return SocketCompat(1900).apply {
            joinGroup(InetAddress.getByName(""))
        }
    }

}
