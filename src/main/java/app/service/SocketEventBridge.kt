package app.service

import android.os.Handler
import android.os.Looper
import core.NativeBridge
import app.ads.request.InfoHash
import app.http.ConnectionMonitor
import app.http.StreamHandler
import app.util2.postDelayedBlock

internal class SocketEventBridge : ConnectionMonitor {
    private val mainHandler = Handler(Looper.getMainLooper())
    // Sockets now connected, counted per hash and index.
    private val connected = HashMap<Pair<InfoHash, Int>, Int>()

    override fun onConnected(socketHandler: StreamHandler) {
        // Handlers without a torrent hash are not reported.
        val hash = socketHandler.torrentHash ?: return
        val key = hash to socketHandler.index
        synchronized(connected) { connected[key] = (connected[key] ?: 0) + 1 }
        NativeBridge.setSocketConnectedNative(hash, socketHandler.index, true)
    }

    override fun onDisconnected(socketHandler: StreamHandler) {
        val hash = socketHandler.torrentHash ?: return
        // Hash and index are captured now, so the delayed block does not read the handler later.
        val index = socketHandler.index
        val key = hash to index
        synchronized(connected) { connected[key] = (connected[key] ?: 1) - 1 }
        // A disconnect is reported 500 ms later on the main thread, unless a socket for the same
        // hash and index is connected by then. A connect is reported immediately.
        mainHandler.postDelayedBlock(500) {
            if (synchronized(connected) { connected[key] == 0 })
                NativeBridge.setSocketConnectedNative(
                    hash,
                    index,
                    false
                )
        }
    }
}
