/*
 * Base class for per-connection handlers: start runs the subclass's serve on a new thread, keeps
 * the handler in the server's set while it runs and closes the socket afterwards. Once a subclass
 * knows which torrent and file index it serves, register notifies the monitor and stops other
 * handlers with the same client address, hash and index; unregister reverses the notification and
 * clears the hash and index. stop only sets a flag that subclasses poll through isStopped.
 */
package app.http

import app.ads.request.InfoHash
import app.ads.request.Logger2
import app.ads.request.Taggable
import java.io.IOException
import java.net.InetAddress
import java.net.Socket
import kotlin.concurrent.thread

internal abstract class StreamHandler : StallTracker(), Taggable {

	/**
	 * Null here, so the stall events in StallTracker are sent only if a subclass overrides this.
	 */
	override val stallListener: ActionCallback? = null
		get() {
			return field
		}

	private var currentHash: InfoHash? = null
	/**
	 * -1 means not registered; conflictsWith never reports a conflict while index is negative.
	 */
	private var currentIndex: Int = -1

	public override val torrentHash: InfoHash?
		get() = synchronized(this) { currentHash }

	public override val index: Int
		get() = synchronized(this) { currentIndex }

	private var clientSocket: Socket? = null
	private var stopped: Boolean = false
	protected val isStopped: Boolean
		@Synchronized get() = stopped

	protected abstract fun serve(server: HttpServer, clientSocket: Socket, index: Int)

	private fun getClientAddress(): InetAddress? {
		return clientSocket?.inetAddress
	}

	@Synchronized
	private fun matches(someAddress: InetAddress?, torrentHash: InfoHash, index: Int): Boolean {
		return getClientAddress() == someAddress
			&& torrentHash.sameAs(this.torrentHash)
			&& this.index == index
	}

	/**
	 * True only when the other handler serves the same client address, a hash sameAs this one and
	 * the same index, so two players of one file from one client collide.
	 */
	fun conflictsWith(other: StreamHandler): Boolean {
		if (other === this) {
			return false
		}

		synchronized(this) {
			return this.index >= 0 &&
				torrentHash?.let { hash ->
					getClientAddress()?.let { address ->
						other.matches(address, hash, this.index)
					}
				} == true
		}
	}

	@Synchronized
	fun stop() {
		stopped = true
	}

	fun start(server: HttpServer, clientSocket: Socket, index: Int) {
		// Clears any stall timing left over before serving starts.
		resume(false)
		this.clientSocket = clientSocket

		thread {
			// Added on the handler's own thread, so it is in the server's set only while serve
			// runs.
			server.addHandler(this)
			serve(server, clientSocket, index)
			server.removeHandler(this)

			try {
				clientSocket.close()
			} catch (e: IOException) {
				onError(e)
			}

			this.clientSocket = null
		}
	}

	/**
	 * Hash and index are set before stopConflicting so the check uses the new values; the older
	 * handler is stopped and this one keeps serving.
	 */
	protected fun register(server: HttpServer, torrentHash: InfoHash, index: Int) {
		synchronized(this) {
			currentHash = torrentHash
			currentIndex = index
		}

		server.monitor?.onConnected(this)
		server.stopConflicting(this)
	}

	protected fun unregister(server: HttpServer) {
		server.monitor?.onDisconnected(this)

		synchronized(this) {
			currentHash = null
			currentIndex = -1
		}
	}

	override fun tag(): String {
		return Logger2.tagOf(this)
	}

	open fun logMessage(message: String) {
		Logger2.logInfo(this, message)
	}

	open fun onError(t: Throwable) {
		Logger2.logErrorThrowable(this, t)
	}
}
