package app.service

import android.os.Handler
import android.os.Looper
import core.NativeBridge
import app.http.ConnectionMonitor
import app.http.StreamHandler
import app.util2.postDelayedBlock

internal class SocketEventBridge : ConnectionMonitor {
    private val mainHandler = Handler(Looper.getMainLooper())

    override fun onConnected(socketHandler: StreamHandler) {
        // Handlers without a torrent hash are not reported.
        val hash = socketHandler.torrentHash ?: return
        NativeBridge.setSocketConnectedNative(hash, socketHandler.index, true)
    }

    override fun onDisconnected(socketHandler: StreamHandler) {
        val hash = socketHandler.torrentHash ?: return
        // Hash and index are captured now, so the delayed block does not read the handler later.
        val index = socketHandler.index
        // A disconnect is reported 500 ms later on the main thread. A connect is reported
        // immediately.
        mainHandler.postDelayedBlock(500) {
            NativeBridge.setSocketConnectedNative(
                hash,
                index,
                false
            )
        }
    }
}
