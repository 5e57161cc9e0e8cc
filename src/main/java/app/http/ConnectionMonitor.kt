package app.http

/**
 * Hears when a stream handler starts serving a torrent file (after it registered the hash and
 * index) and when it stops.
 */
internal interface ConnectionMonitor {
	fun onConnected(socketHandler: StreamHandler)

	fun onDisconnected(socketHandler: StreamHandler)
}
