package app.http

import android.net.Uri
import app.ads.request.InfoHash
import app.ads.request.Logger2
import app.ads.request.PathUtil
import app.ads.request.Taggable
import core.NativeBridge
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.SocketException
import java.net.SocketTimeoutException
import kotlin.concurrent.thread

internal class HttpServer(
	private val port: Int = 8088,
	private val handlerFactory: () -> StreamHandler
) : Taggable {

	companion object {

		/**
		 * Set by the accept thread while it runs and cleared when it exits, so makeUri returns
		 * null when no server is running.
		 */
		private var instance: HttpServer? = null

		@Synchronized
		fun getRunningInstance(): HttpServer? {
			return instance
		}

		@Synchronized
		fun setRunningInstance(server: HttpServer?) {
			instance = server
		}

		@JvmStatic
		fun makeUri(torrentHash: InfoHash, fileExtension: String, index: Int): Uri? {
			return getServerAddress(false)?.let { address ->
				Uri.Builder().apply {
					scheme("http")
					encodedAuthority(address)
					appendPath("play")
					appendPath("$torrentHash-${index}.$fileExtension")
				}.build()
			}
		}

		private fun getServerAddress(external: Boolean): String? {
			return getRunningInstance()?.serverSocket?.let { serverSocket ->
				val address = if (external) NativeBridge.getExternalAddress()?.let { PathUtil.formatAddress(it) } else null
				StringBuilder().apply {
					append(address ?: "127.0.0.1")
					append(":")
					append(serverSocket.localPort)
				}.toString()
			}
		}

	}

	/**
	 * Guarded by synchronizing on the set itself; handler threads add and remove themselves while
	 * the accept thread keeps running.
	 */
	private val handlers = mutableSetOf<StreamHandler>()
	/**
	 * Non-null means started; changed only through swapServerSocket, and the accept loop exits
	 * once it reads null.
	 */
	private var serverSocket: ServerSocket? = null
	var monitor: ConnectionMonitor? = null
		@Synchronized get
		@Synchronized private set

	private fun stopHandlers(collection: Collection<StreamHandler>) {
		for (handler in collection) {
			handler.stop()
		}
	}

	@Synchronized
	private fun swapServerSocket(socket: ServerSocket?): ServerSocket? {
		val current = serverSocket
		serverSocket = socket
		return current
	}

	/**
	 * Returns false when already started or when binding fails, for example because the port is
	 * taken; the backlog is 50 pending connections.
	 */
	fun start(monitor: ConnectionMonitor): Boolean {
		if (serverSocket != null) {
			return false
		}

		val socket = try {
			ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"))
		} catch (e: IOException) {
			logError(e)
			null
		}

		if (socket == null) {
			return false
		}

		return startServer(socket, monitor)
	}

	private fun startServer(socket: ServerSocket, monitor: ConnectionMonitor): Boolean {
		swapServerSocket(socket)

		try {
			// Without this timeout accept could block forever; every second it throws
			// SocketTimeoutException so the loop re-reads serverSocket and notices stop.
			socket.soTimeout = 1000
		} catch (socketException: SocketException) {
			logError(socketException)
			// Undoes the swap above so a later start is not refused.
			stop()
			return false
		}

		logInfo("starting socket server")
		this.monitor = monitor

		thread {
			setRunningInstance(this)
			var streamID = 0
			while (true) {
				val activeSocket = serverSocket ?: break
				try {
					val clientSocket = activeSocket.accept()
					if (clientSocket != null) {
						// IDs cycle 1..9999: after 9999 the increment gives 10000, which resets to
						// 1; the ID becomes the handler's index argument.
						if (++streamID > 9999) {
							streamID = 1
						}

						// Each connection gets its own handler, and start returns after launching
						// the handler's thread, so accept is not held up by a slow client.
						val handler = handlerFactory()
						handler.start(this, clientSocket, streamID)
					}
				} catch (e: SocketException) {
					// socket closed or timed out: check serverSocket again
				} catch (e: SocketTimeoutException) {
				} catch (e: IOException) {
					// Any other I/O error is logged and the loop keeps accepting.
					logError(e)
				}
			}
			setRunningInstance(null)
		}

		return true
	}

	/**
	 * Handlers are only flagged to stop; closing the socket makes a blocked accept throw
	 * SocketException so the loop exits and clears the running instance.
	 */
	fun stop() {
		stopAllHandlers()
		swapServerSocket(null)?.let { socket ->
			logInfo("stopping socket server")

			try {
				socket.close()
				logInfo("server socket closed")
			} catch (e: IOException) {
				logError(e)
			}
		}
		monitor = null
	}

	private fun stopAllHandlers() {
		synchronized(handlers) {
			stopHandlers(handlers)
		}
	}

	override fun tag(): String {
		return Logger2.tagOf(this)
	}

	fun logInfo(message: String) {
		Logger2.logDebug(this, message)
	}

	fun addHandler(handler: StreamHandler): Boolean {
		synchronized(handlers) {
			return handlers.add(handler)
		}
	}

	fun removeHandler(handler: StreamHandler): Boolean {
		synchronized(handlers) {
			return handlers.remove(handler)
		}
	}

	/**
	 * Stops every registered handler that the given one conflicts with; conflictsWith is false for
	 * the handler itself, so the caller keeps running.
	 */
	fun stopConflicting(handler: StreamHandler) {
		synchronized(handlers) {
			stopHandlers(handlers.filter { handler.conflictsWith(it) })
		}
	}

	fun logError(t :Throwable) {
		Logger2.logErrorThrowable(this, t)
	}

}
