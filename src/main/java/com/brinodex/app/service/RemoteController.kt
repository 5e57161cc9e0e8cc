/*
 * Logs in to a remote torrent client through a SessionClient, keeps the resulting TokenRequest
 * session, forwards torrent commands to it, and mirrors its torrent list into TorrentDatabase. A
 * successful login starts a polling loop: remoteSync fetches the list, syncTorrentsFromJson writes
 * it to the database off the main thread, then requests each torrent's files and schedules the
 * next remoteSync. Errors from SessionClient go through reportErrorAndReconnect, which disconnects
 * and may schedule autoLogin with a growing delay. The connecting flag and remote session are read
 * and written under this object's lock. Connection states and messages reach registered
 * ConnectionListener monitors on the UI thread.
 */
package com.brinodex.app.service

import android.app.Service
import android.os.Handler
import android.os.Looper
import androidx.annotation.StringRes
import app.ads.request.InfoHash
import app.ads.request.Logger2
import app.ads.request.PathUtil
import app.ads.request.Taggable
import app.analytics.EventTracker
import app.base.AppResourceIds
import app.http2.ClientStatusException
import app.http2.Credentials
import app.http2.HttpErrorStatus
import app.http2.HttpSuccessStatus
import app.media2.DbTransaction2
import app.media2.TorrentDatabase
import app.media2.TorrentFileList
import app.media2.TorrentInfo
import app.picker.ConnectionListener
import app.picker.ConnectionState
import app.picker.clearPrefs
import app.picker.getPrefs
import app.picker.hasSavedLogin
import app.picker.loadCredentials
import app.picker.loadDeviceName
import app.picker.logException
import app.picker.logMessage
import app.picker.saveCredentials
import app.picker.setupFlag
import app.token.TokenRequest
import app.util2.NetworkMonitor
import app.util2.Settings2
import app.util2.WeakHolder
import app.util2.defaultPrefs
import app.util2.doAsync
import app.util2.runInBackground
import app.util2.getFormattedString
import app.util2.get
import app.util2.increment
import app.util2.postDelayedBlock
import app.util2.runIfAlive
import app.util2.runOnUiThread
import okhttp3.HttpUrl.Companion.toHttpUrl
import remote.pin.SessionClient
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * Remote control of another BitTorrent client: login, connection, reconnection and
 * syncing its torrents into the local database. Completed torrents are reported
 * through [onTorrentCompleted].
 */
class RemoteController(private val service: Service, private val onTorrentCompleted: (String) -> Unit) : Taggable {

    /**
     * Runs on the main looper; the delayed reconnect and poll blocks are scheduled on this
     * handler, so clearing it in disconnect drops both.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val client = SessionClient(("https://" + (System.getProperty("remote.relay") ?: service.getString(AppResourceIds.remoteUrl))).toHttpUrl()) {
        if (it is HttpErrorStatus) {
            // Bad credentials are reported with quiet set to false, so no automatic retry follows.
            reportErrorAndReconnect(service.getString(AppResourceIds.remote_error_bad_credentials), it, "bad_credential", false)
        } else if (it is HttpSuccessStatus) {
            // HttpSuccessStatus is mapped to the client-not-found message and, unlike the case
            // above, may be retried.
            reportErrorAndReconnect(service.getFormattedString(AppResourceIds.remote_error_client_not_found), it, "client_not_found", true)
        } else if (it is ClientStatusException) {
            reportErrorWithResource(AppResourceIds.remote_error_expired_credentials, it, "expired_credential", true)
        } else {
            reportErrorWithResource(AppResourceIds.remote_error, it, "remote_error", true)
        }
    }
    /**
     * Non-null exactly while a session is open: set only in the login callback in connect and
     * cleared in disconnect.
     */
    private var remote: TokenRequest? = null
    /** Credential being tried; promoted to saved credential on a successful login.*/
    private var pendingCredentials: Credentials? = null
    /**
     * A set, so adding the same monitor twice registers it once, though addMonitor still sends it
     * the current state again.
     */
    private val monitors = mutableSetOf<ConnectionListener>()
    private var connecting = false
    /**
     * Starts at maxRetryDelay (10 s), doubles after each scheduled retry and goes back to 10 s
     * once a login succeeds.
     */
    private var reconnectTimeout = maxRetryDelay

    override fun tag(): String = Logger2.tagOf(this)

    /** True while a remote session is open. */
    fun isConnected() = synchronized(this) { remote != null }

    /** True while a login attempt is in flight. */
    fun isConnecting() = synchronized(this) { connecting }

    /** True if login credentials are saved. */
    fun hasStoredCredentials() = service.loadCredentials() != null

    /**
     * If a connection is already open or in progress, connect returns at once, but
     * pendingCredentials stays set and is saved by the next login that succeeds.
     */
    fun login(credentials: Credentials) {
        pendingCredentials = credentials
        connect(credentials)
    }

    fun logout() {
        // Read before clearPrefs wipes the setup flag and before disconnect nulls this.remote, so
        // the disable request below can still reach the desktop client.
        val remote = if (service.getPrefs()[setupFlag]) this.remote else null
        service.clearPrefs()
        EventTracker.reportEvent(service, "remote", "remote_logout")
        disconnect()
        // The database reference is released in finally even if resyncFiles throws; a null
        // instance skips the resync.
        doAsync {
            val db = TorrentDatabase.getInstance()
            if (db != null) {
                try {
                    db.resyncFiles()
                } finally {
                    db.decRefCount()
                }
            }
        }
        // Uses the session captured above, because disconnect has already cleared the field.
        remote?.disableUConnect { Logger2.logDebug(this, "remote disabled on desktop client") }
    }

    private fun remoteSync() {
        // Does nothing once remote is null, which is how polling ends after a disconnect; parsing
        // runs in the background through a weak holder.
        remote?.getTorrentList {
            runInBackground(this) { holder -> holder.syncTorrentsFromJson(it) }
        }
    }

    fun pauseTorrent(torrentHash: InfoHash) {
        // Like the other commands, this is a no-op when not connected, and the callback records
        // the action only when the client answers.
        remote?.stopTorrent(torrentHash.toString()) {
            markRemoteAction("remote_torrent_paused")
            EventTracker.reportEvent(service, "remote_torrent_paused", "remote_torrent_paused")
        }
    }

    fun resumeTorrent(torrentHash: InfoHash) {
        remote?.startTorrent(torrentHash.toString()) { markRemoteAction("remote_torrent_resumed") }
    }

    fun removeTorrent(torrentHash: InfoHash, deleteFiles: Boolean) {
        remote?.removeTorrent(torrentHash.toString(), deleteFiles) {
            markRemoteAction("remote_torrent_removed")
            EventTracker.reportEvent(service, "remote_torrent_removed", "remote_torrent_removed")
        }
    }

    /**
     * Returns null when there is no open session.
     */
    fun setFilePriorities(torrentHash: String, fileNumbers: Collection<Int>, priority: Int): Unit? =
        remote?.setFilePriorities(torrentHash, fileNumbers, priority)

    fun addMonitor(monitor: ConnectionListener) {
        monitors.add(monitor)
        // A new monitor is told the current state at once, with no message.
        monitor.onStateChanged(currentState(), null)
    }

    fun removeMonitor(monitor: ConnectionListener) = monitors.remove(monitor)

    /** Dispatches to file/magnet/URL form based on [url]; reports failure via monitors. */
    fun addTorrent(url: String) {
        remote?.apply {
            if (PathUtil.isMagnet(url) || PathUtil.isHttp(url)) addUrl(url) { notifyTorrentAdded() }
            else try {
                addFile(File(if (PathUtil.isFileUri(url)) Regex("file:/").replace(url, "") else url)) { notifyTorrentAdded() }
                EventTracker.reportEvent(service, "remote_torrent_added", "remote_torrent_added")
            } catch (e: IOException) {
                Logger2.logErrorThrowable(this@RemoteController, e)
                notifyTorrentAddFailed(url)
            }
        } ?: notifyTorrentAddFailed(url)
    }

    /** Tries the credential saved in [RemotePreferences]; no-op if none on file. */
    fun autoLogin() {
        // Does not set pendingCredentials, so a retry does not save the stored credentials again.
        service.loadCredentials()?.apply { connect(this) }
    }

    private fun connect(credentials: Credentials) {
        synchronized(this) {
            // isConnected takes the same lock, which is allowed because JVM monitors are
            // reentrant; this check and the flag set below form one atomic step.
            if (connecting || isConnected()) return
            // Ignore further attempts until this one finishes
            connecting = true
            notifyMonitorsState(ConnectionState.CONNECTING, null)
            client.login(credentials) { remoteClient ->
                synchronized(this) {
                    Logger2.logInfo(this, "Connected")
                    remote = remoteClient
                    connecting = false
                    // A successful login resets the backoff so the next failure waits 10 s again.
                    reconnectTimeout = maxRetryDelay
                    service.logMessage("remote_logged_in")
                    // Save the credentials that just logged in
                    val event: String? = pendingCredentials?.let {
                        service.saveCredentials(it)
                        pendingCredentials = null
                        service.getFormattedString(AppResourceIds.remote_login_success)
                    }
                    // Starts the polling loop before monitors hear CONNECTED.
                    remoteSync()
                    notifyMonitorsState(ConnectionState.CONNECTED, event)
                    EventTracker.reportEvent(service, "remote_connected", "remote_logged_in")
                }
            }
        }
    }

    private fun notifyTorrentAdded() {
        notifyMonitorsMessage(service.getString(AppResourceIds.remote_torrent_added))
        markRemoteAction("remote_torrent_added")
    }

    private fun notifyTorrentAddFailed(url: String) {
        notifyMonitorsMessage(service.getString(AppResourceIds.text_torrentAddFailed, url))
    }

    private fun reportErrorWithResource(@StringRes errorMessageRes: Int, remoteError: Exception, reason: String, quiet: Boolean) {
        reportErrorAndReconnect(service.getString(errorMessageRes), remoteError, reason, quiet)
    }

    /**
     * Reports [remoteError] and, when [quiet] is set, a login is saved and the network
     * is available, schedules a reconnect with a doubling delay.
     */
    private fun reportErrorAndReconnect(error: String, remoteError: Exception, reason: String, quiet: Boolean) {
        Logger2.logErrorThrowable(this, remoteError)
        service.logException(reason, remoteError)
        // Disconnecting first removes any queued retry or poll, so at most one reconnect is
        // pending at a time.
        disconnect()
        EventTracker.reportEvent(service, "remote_error", "remote_error")
        // With no saved login there is no retry. Monitors get the error text, and the
        // remaining prefs are cleared.
        if (!service.hasSavedLogin()) {
            notifyMonitorsMessage(error)
            // Without a saved login, the error text is sent and the remaining prefs are cleared.
            service.clearPrefs()
            return
        }
        // Errors reported as not quiet, or those that arrive while the network is down, only
        // produce a message and no retry.
        if (!quiet || !NetworkMonitor.getInstance(service).isConnected()) {
            notifyMonitorsMessage(error)
            return
        }
        // A countdown message is shown only while the delay is at most 20 s: the retries at 10 s
        // and 20 s are announced, while the one at 40 s and later ones are scheduled silently.
        if (reconnectTimeout <= maxRetryDelay * RECONNECT_RETRY_MULTIPLIER) {
            notifyMonitorsState(ConnectionState.DISCONNECTED, service.getString(AppResourceIds.remote_reconnecting, TimeUnit.MILLISECONDS.toSeconds(reconnectTimeout)))
        }
        handler.postDelayedBlock(reconnectTimeout, ::autoLogin)
        reconnectTimeout *= RECONNECT_RETRY_MULTIPLIER
    }

    fun disconnect() {
        synchronized(this) {
            // Passing null drops every callback and message queued on this handler, pending
            // reconnects and polls included.
            handler.removeCallbacksAndMessages(null)
            connecting = false
            remote = null
            client.logout()
            // Monitors see DISCONNECTED when credentials remain stored, otherwise LOGGED_OUT with
            // the login instructions and the device name.
            if (hasStoredCredentials()) {
                notifyMonitorsState(ConnectionState.DISCONNECTED, null)
            } else {
                val statusMessage = service.getString(AppResourceIds.remote_logged_out) +
                    "\n\n" + service.getFormattedString(AppResourceIds.remote_login_instructions, service.loadDeviceName())
                notifyMonitorsState(ConnectionState.LOGGED_OUT, statusMessage)
            }
        }
    }

    private fun markRemoteAction(action: String) {
        synchronized(this) {
            EventTracker.reportEvent(service, "remote", action)
            // Counts each successful remote action in the default preferences under
            // REMOTE_ACTIONS.
            service.defaultPrefs().increment(Settings2.REMOTE_ACTIONS)
        }
    }

    private fun notifyMonitorsMessage(message: String) {
        // Monitors are always called on the UI thread, whatever thread reported the event.
        service.runOnUiThread {
            for (monitor in monitors) {
                monitor.onMessage(message)
            }
        }
    }

    private fun notifyMonitorsState(state: ConnectionState, message: String?) {
        service.runOnUiThread {
            for (monitor in monitors) {
                monitor.onStateChanged(state, message)
            }
        }
    }

    private fun updateTorrentFile(id: Long, hash: String) {
        remote?.getFiles(hash) {
            // Applying the file list touches the database, so it runs off the callback thread.
            doAsync { removeTorrentFiles(id, it) }
        }
    }

    private fun currentState(): ConnectionState {
        return when {
            // Checked in priority order: an open session wins over a login in flight, which wins
            // over stored credentials.
            isConnected() -> ConnectionState.CONNECTED
            connecting -> ConnectionState.CONNECTING
            hasStoredCredentials() -> ConnectionState.DISCONNECTED
            else -> ConnectionState.LOGGED_OUT
        }
    }

    private companion object {
        /**
         * Interval between polls of the remote torrent list, 2000 ms.
         */
        val minRetryDelay: Long = TimeUnit.SECONDS.toMillis(2)
        /**
         * First reconnect delay, 10000 ms, and the value the backoff goes back to.
         */
        val maxRetryDelay: Long = TimeUnit.SECONDS.toMillis(10)
        /** Growth factor between successive retry delays. */
        private const val RECONNECT_RETRY_MULTIPLIER = 2

        /**
         * Carries results out of the database transaction so file fetches and completion callbacks
         * can run afterwards on the controller.
         */
        private class TorrentRecord(
            val mHashStr: String,
            val torrentId: Long,
            val completedPath: String?
        )

        /** Mirrors the desktop torrent list [json] into the database, then polls again. */
        fun WeakHolder<RemoteController>.syncTorrentsFromJson(json: String) {
            val records = mutableListOf<TorrentRecord>()
            val torrents = TorrentInfo.parse(json)
            /**
             * If the JSON fails to parse, the database is left alone but the next poll is still
             * scheduled below.
             */
            if (torrents != null) {
                val db = TorrentDatabase.getInstance()
                if (db != null) {
                    try {
                        val databaseTorrents = db.torrentTable.findAll()
                        val updater = DbTransaction2(db)
                        try {
                            // Only rows flagged as remote are candidates for removal; rows with an
                            // empty hash are skipped.
                            for (dbItem in databaseTorrents.filter { it.isRemote }) {
                                val hashStr = dbItem.hash
                                if (hashStr.isEmpty())
                                    continue
                                // Remove a torrent from the db if the desktop client no longer lists it.
                                val match = torrents.find { hashStr.sameAs(it.infoHash) }
                                if (match == null)
                                    updater.remove(dbItem)
                            }
                            for (torrent in torrents) {
                                // load returns the row id and a flag; only a true flag turns the
                                // torrent name into a completion path.
                                val pr = torrent.load(db, updater)
                                val torrentId = pr.first
                                val ran = pr.second
                                // Only when load reports true is the torrent name passed on as a
                                // completed path to onTorrentCompleted.
                                val savePath = if (ran) torrent.name else null
                                // A null or zero id is left out, so no file list is requested for
                                // that torrent.
                                if (torrentId != null && torrentId != 0L) {
                                    records.add(TorrentRecord(torrent.infoHash.toString(), torrentId, savePath))
                                }
                            }
                        } finally {
                            // The transaction is committed in finally, so changes made before an
                            // exception are still written.
                            updater.commit()
                        }
                    } finally {
                        db.decRefCount()
                    }
                }
            }
            /**
             * If the controller has been collected, nothing more happens and polling stops.
             */
            runIfAlive { remoteController ->
                for (record in records) {
                    remoteController.updateTorrentFile(record.torrentId, record.mHashStr)
                    record.completedPath?.let { remoteController.onTorrentCompleted(it) }
                }
                // Poll the desktop client again after minRetryDelay.
                remoteController.handler.postDelayedBlock(minRetryDelay, remoteController::remoteSync)
            }
        }

        /** Applies the file list [fileListJson] to the stored torrent [id]. */
        fun removeTorrentFiles(id: Long, fileListJson: String) {
            // A file list that fails to parse, or is empty, changes nothing.
            val files = TorrentFileList.parse(fileListJson) ?: return
            if (files.isEmpty()) {
                return
            }
            val db = TorrentDatabase.getInstance()
            if (db != null) {
                try {
                    val torrent = db.torrentTable.findById(id)
                    if (torrent != null) {
                        val deletedIds = ArrayList<Long>()
                        val updater = DbTransaction2(db)
                        try {
                            // all stops at the first file whose save returns false, and fillFileId
                            // then does not run.
                            val updated = files.all { file ->
                                file.save(db, updater, torrent, deletedIds, false)
                            }
                            if (updated) {
                                db.fillFileId(updater, torrent)
                            }
                        } finally {
                            // Committed even when a save throws, keeping the files written up to
                            // that point.
                            updater.commit()
                        }
                    }
                } finally {
                    db.decRefCount()
                }
            }
        }
    }
}
