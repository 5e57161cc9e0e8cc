/*
 * Connects a native torrent session to a local torrent database. A nested listener receives
 * session and torrent callbacks, and the service turns them into row updates, user notices and
 * analytics events. On session start the listener registers a storage broadcast receiver and
 * starts an HTTP server; only if the server starts does core startup run on a background thread.
 * Added, metadata, update, move and removal callbacks read and write torrent and file rows through
 * DbTransaction2 transactions. Move and removal monitors wait in two hash-code-keyed SparseArrays
 * until the matching callback reports the outcome. Subclasses supply wifi state, receiver
 * unregistration and the core-ready, files-changed, entity-updated and stale hooks.
 */
package com.brinodex.app.service

import app.analytics.EventTracker
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.util.LongSparseArray
import android.util.SparseArray
import android.util.SparseLongArray
import com.brinodex.btlib.model.FileDesc
import com.brinodex.btlib.model.Torrent
import com.brinodex.btlib.session.Session
import app.ads.request.FileType
import app.ads.request.InfoHash
import app.ads.request.Logger2
import app.ads.request.MediaType2
import app.ads.request.PathUtil
import app.ads.request.StorageLocations
import app.ads.request.Taggable
import app.ads.request.TorrentStatus
import core.NativeBridge
import app.media2.DbTransaction2
import app.media2.FileEntry
import app.media2.TorrentAction
import app.media2.TorrentDatabase
import app.media2.TorrentEntity
import app.service.SocketEventBridge
import app.http.FileStreamHandler
import app.http.HttpServer
import com.brinodex.app.R
import app.routing.VisibilityTracker
import app.util2.Settings2
import app.util2.defaultPrefs
import app.util2.getPref
import app.util2.increment
import java.io.File
import java.util.ArrayList
import java.util.HashSet
import java.util.LinkedHashSet
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread

abstract class TorrentService : Service(), Taggable {

    /**
     * Only raises the listener's storageChanged flag; the storage rescan itself happens later on
     * the session thread, in onSessionStep while the session is paused.
     */
    private class StorageChangeReceiver(
        private val service: TorrentService,
        private val listener: SessionListener
    ) : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            service.logDebug("received broadcast notifying that storage has changed")
            listener.storageChanged.set(true)
        }
    }

    private companion object {

        /**
         * Resolves each extension to a FileType through its MIME lookup and returns true at the
         * first audio or video match; an empty array returns false.
         */
        fun hasMediaExtension(fileExtensions: Array<String>): Boolean {
            for (ext in fileExtensions) {
                val fileType = FileType.resolve(ext, FileType.lookupMime(ext))
                if (fileType == FileType.AUDIO || fileType == FileType.VIDEO) return true
            }
            return false
        }

    }

    /**
     * Move monitors keyed by InfoHash.hashCode(); onTorrentMoved and onTorrentMoveError take the
     * entry out, dispose it and report the result to it.
     */
    private val checkCallbacks: SparseArray<CoreServiceHandle.MoveFilesMonitor> =
        SparseArray()

    /**
     * Removal monitors keyed by InfoHash.hashCode(); onTorrentRemoved takes the entry out and
     * reports SCANNING, FINISHED, SCAN_FINISHED or FAILED to it.
     */
    private val moveCallbacks: SparseArray<CoreServiceHandle.RemoveTorrentMonitor> =
        SparseArray()

    private val sessionListener: NativeBridge.Listener =
        SessionListener(this)

    /**
     * Maps a hash code to the wall-clock millis at which a torrent that already had metadata was
     * added again; guarded by synchronizing on the array itself and read once, then deleted, by
     * throttleTorrentUpdate.
     */
    private val lastAddTimes: SparseLongArray =
        SparseLongArray()

    /**
     * Cleared in onSessionStart and set in onSessionReady; while it is set, onTorrentUpdate skips
     * the entity-updated hook and the bookkeeping for newly sized files.
     */
    private val sessionStopping: AtomicBoolean =
        AtomicBoolean()

    /**
     * Hashes still waiting for pad-file cleanup, keyed by hash code; guarded by the service
     * monitor and written to preferences by savePadCheckHashes.
     */
    private val pendingPadChecks: SparseArray<InfoHash> =
        SparseArray()

    /**
     * Holds torrent row ids, not hashes; markAdded reports whether an id is new, and forgetTorrent
     * removes it when the torrent is removed.
     */
    private val addedHashes: HashSet<Long> =
        HashSet()

    /**
     * Holds the database obtained in ensureDatabase until onSessionClosed releases it; several
     * torrent callbacks throw when it is absent, while others quietly skip their database work.
     */
    private class SessionListener(
        private val service: TorrentService
    ) : NativeBridge.Listener {
        // Written by the broadcast receiver and consumed by onSessionStep, so any number of
        // storage broadcasts between two steps leads to one rescan.
        val storageChanged: AtomicBoolean = AtomicBoolean()
        private val storageReceiver: BroadcastReceiver // registered in onSessionThreadStart()
        private var sessionThread: HttpServer? = null // started in onSessionThreadStart()
        private var database: TorrentDatabase? = null // set in ensureDatabase()

        // The receiver gets a reference back to this listener so that it can raise storageChanged.
        init {
            storageReceiver = StorageChangeReceiver(service, this)
        }

        // Returns false when the HTTP server does not start, in which case startCore is not run.
        override fun onSessionStart(session: Session): Boolean {
            service.logDebug("enter onSessionThreadStart()")
            // Reset so that onTorrentUpdate runs the entity-updated hook again for this session.
            service.sessionStopping.set(false)
            StorageLocations.init(service)

            // Media broadcasts carry a file: URI for the volume, so without the file scheme the
            // filter would not match them.
            val intentFilter = IntentFilter()
            intentFilter.addDataScheme("file")
            intentFilter.addAction("android.intent.action.MEDIA_MOUNTED")
            intentFilter.addAction("android.intent.action.MEDIA_BAD_REMOVAL")
            intentFilter.addAction("android.intent.action.MEDIA_EJECT")
            intentFilter.addAction("android.intent.action.MEDIA_REMOVED")
            intentFilter.addAction("android.intent.action.MEDIA_UNMOUNTED")
            service.registerReceiver(storageReceiver, intentFilter)

            // The port is a setting (system property http.port, 8088 unless set); tests use 0, a free one.
            sessionThread = HttpServer(Integer.getInteger("http.port", 8088)) { FileStreamHandler() }
            // The SocketEventBridge passed to start is used for the server's socket events; a true
            // result lets startup continue.
            if (sessionThread!!.start(SocketEventBridge())) {
                service.logDebug("onSessionThreadStart() starting CoreStartupThread")
                // startCore reads preferences, pushes limits to the native bridge and calls
                // onCoreReady off the callback thread.
                thread(start = true, name = "CoreStartupThread") {
                    service.startCore()
                }
                service.logDebug("leave onSessionThreadStart()")
                return true
            } else {
                service.logWarning("onSessionThreadStart() cannot start CoreStartupThread")
                return false
            }
        }

        // Stops the HTTP server, unregisters the storage receiver and stops the service; an
        // exception from stopSelf is swallowed so that the leave message is still logged.
        override fun onSessionStop(session: Session) {
            service.logDebug("enter onSessionThreadStop()")
            sessionThread?.stop()
            sessionThread = null
            val unregistered = service.unregisterReceiver2(storageReceiver)
            if (!unregistered) service.logWarning("failed to unregister storage-change receiver")
            service.logDebug("run ending, stopping service")
            try {
                service.stopSelf()
            } catch (ex: Exception) {
                // ignored
            }
            service.logDebug("leave onSessionThreadStop()")
        }

        // Marks sessionStopping and stamps every stored torrent with PAUSE_CAPTURE or
        // RESUME_CAPTURE according to whether it is paused. It uses its own getInstance result and
        // releases it with decRefCount in the outer finally, so the release happens even if the
        // loop throws.
        override fun onSessionReady(session: Session) {
            service.sessionStopping.set(true)
            val database = TorrentDatabase.getInstance()
            if (database == null) return
            try {
                val transaction = DbTransaction2(database)
                try {
                    val torrents = database.torrentTable.findAll()
                    for (entity in torrents) {
                        entity.setAction(if (entity.isPaused()) {
                            TorrentAction.PAUSE_CAPTURE
                        } else {
                            TorrentAction.RESUME_CAPTURE
                        })
                        transaction.update(entity)
                    }
                } finally {
                    // The commit sits in finally, so updates queued before a failure in the loop
                    // are still committed.
                    transaction.commit()
                }
            } finally {
                database.decRefCount()
            }
        }

        override fun onSessionTerminated(session: Session) {
            service.logInfo("session terminated")
        }

        // Releases the database from ensureDatabase; clearing the field lets a later
        // ensureDatabase call fetch it again.
        override fun onSessionClosed(session: Session) {
            database?.decRefCount()
            database = null
        }

        // Returns true only on the call that newly obtains a database; it returns false when one
        // is already held or when getInstance yields null.
        override fun ensureDatabase(session: Session): Boolean {
            if (database != null) return false
            database = TorrentDatabase.getInstance()
            return (database != null)
        }

        override fun onSessionError(session: Session, message: String) {
            service.logError("session error: $message")
        }

        // Logs the error only while the session can still return the torrent for this hash.
        override fun onTorrentError(session: Session, hash: InfoHash, message: String) {
            val torrent = session.getTorrent(hash, true)
            if (torrent != null) {
                service.logError("error for torrent ${torrent.mName} ($hash): $message")
            }
        }

        // Acts only on a paused step after a storage broadcast: storage locations are initialised
        // again and CoreServiceHandle is told to refresh storage.
        override fun onSessionStep(session: Session, paused: Boolean) {
            if (!paused) return

            // getAndSet clears the flag atomically, so a broadcast that arrives during the rescan
            // raises it again for the next step.
            val changed = storageChanged.getAndSet(false)
            if (!changed) return

            service.logDebug("onSessionThreadStep(): storage changed")
            StorageLocations.init(service)
            CoreServiceHandle.refreshStorage()
        }

        override fun onMetadataResolved(session: Session, hash: InfoHash) {
            // Requires ensureDatabase to have succeeded and throws otherwise; nothing happens when
            // no local row or no session torrent exists for the hash.
            val database = database ?: throw IllegalStateException("database not set")
            val entity = database.torrentTable.findLocal(hash)
            if (entity == null) return
            val torrent = session.getTorrent(hash, true)
            if (torrent == null) return
            service.onMetadataResolved(database, entity, hash, torrent)
        }

        override fun onTorrentUpdated(session: Session, hash: InfoHash) {
            val database = database ?: throw IllegalStateException("database not set")
            service.onTorrentUpdate(database, session, hash)
        }

        // Records the row id through markAdded only when the torrent still has an unfinished file;
        // with no database or no row it does nothing.
        override fun onTorrentChecked(session: Session, hash: InfoHash) {
            service.logDebug("onTorrentChecked($hash)")
            val database = database
            if (database == null) return

            val entity = database.torrentTable.findLocal(hash)
            if (entity == null) return

            val id = entity.id
            val more = database.fileTable.hasUnfinishedFile(id)
            if (more) service.markAdded(id)
        }

        // The monitor is taken out of the map and disposed before it hears the outcome. With a
        // database it hears SCANNING at once and FAILED with the message from a task scheduled for
        // this hash; without a database it hears FAILED directly.
        override fun onTorrentMoveError(session: Session, hash: InfoHash, message: String) {
            service.logDebug("onTorrentMoveError(#$hash, $message)")

            // Monitors are keyed by hashCode, so two hashes with the same hash code share one
            // slot.
            val hashCode = hash.hashCode()

            val check = service.getCheckCallbacks().get(hashCode)
            service.getCheckCallbacks().remove(hashCode)
            check?.dispose()

            val database = database
            if (database != null) {
                if (check != null) {
                    check.update(
                        CoreServiceHandle.MoveFilesMonitor.MoveFilesState.SCANNING,
                        hash
                    )
                }
                database.scheduleNow(hash) { notifyFailedMessage(check, hash, message) }
            } else {
                check?.update(
                    CoreServiceHandle.MoveFilesMonitor.MoveFilesState.FAILED,
                    hash,
                    message
                )
            }
        }

        // userData is the row id used to look up the entity; a missing database throws.
        override fun onTorrentAdded(session: Session, hash: InfoHash, userData: Long) {
            val database = database ?: throw IllegalStateException("database not set")
            service.addTorrent(database, hash, userData)
        }

        // Passes the row id from userData to handleAddError; a missing database throws.
        override fun onTorrentAddFailed(session: Session, userData: Long) {
            val database = database ?: throw IllegalStateException("database not set")
            service.handleAddError(database, userData)
        }

        // Forgets the torrent's pad check and added id and deletes its row, then reports to the
        // removal monitor. When the monitor needs a scan it hears SCANNING now and SCAN_FINISHED
        // from a scheduled task; otherwise it hears FINISHED. Without a database it hears FAILED.
        // With a database but no row, the monitor still gets SCANNING or FINISHED.
        override fun onTorrentRemoved(session: Session, hash: InfoHash) {
            service.logDebug("onTorrentRemoved(#$hash)")

            val hashCode = hash.hashCode()

            val move = service.getMoveCallbacks().get(hashCode)
            service.getMoveCallbacks().remove(hashCode)
            move?.dispose()

            val database = database
            if (database != null) {
                val entity = database.torrentTable.findLocal(hash)
                if (entity != null) {
                    service.forgetTorrent(hash, entity.id)
                    val transaction = DbTransaction2(database)
                    try {
                        transaction.remove(entity)
                    } finally {
                        transaction.commit()
                    }
                }
                if (move != null) {
                    if (move.needsScan()) {
                        move.update(
                            CoreServiceHandle.RemoveTorrentMonitor.RemoveTorrentState.SCANNING,
                            hash
                        )
                        database.scheduleTask(hash) { notifyScanFinished(move, hash) }
                    } else {
                        move.update(
                            CoreServiceHandle.RemoveTorrentMonitor.RemoveTorrentState.FINISHED,
                            hash
                        )
                    }
                }
            } else {
                if (move != null) {
                    move.update(
                        CoreServiceHandle.RemoveTorrentMonitor.RemoveTorrentState.FAILED,
                        hash
                    )
                }
            }
        }

        // Writes the new path, save path and volume to the torrent row. updated takes the value of
        // hasPending() after the update, so the monitor hears SCANNING and then FINISHED from a
        // scheduled task only when that is true. It hears FAILED when nothing was pending, when
        // there is no row or torrent, or when there is no database.
        override fun onTorrentMoved(session: Session, hash: InfoHash, message: String) {
            service.logDebug("onTorrentMoved(#$hash, $message)")

            val hashCode = hash.hashCode()

            val check = service.getCheckCallbacks().get(hashCode)
            service.getCheckCallbacks().remove(hashCode)
            check?.dispose()

            var updated = false

            val database = database
            if (database != null) {
                val torrent = session.getTorrent(hash, true)
                if (torrent != null) {
                    val destinationPath = StorageLocations.relativePath2(torrent.mPath)
                    val destinationFolder = StorageLocations.relativePath2(torrent.mFolder)
                    // The volume uuid comes from the location holding the folder; when that is
                    // null or empty, the location holding the path is used instead.
                    val location = StorageLocations.getLocation(StorageLocations.indexFor(torrent.mFolder))
                    var removableStorage = location?.uuid
                    if (removableStorage == null || removableStorage.isEmpty()) {
                        removableStorage = StorageLocations.getLocation(StorageLocations.indexFor(torrent.mPath))?.uuid
                    }
                    val entity = database.torrentTable.findLocal(hash)
                    if (entity != null) {
                        entity.path = destinationPath
                        entity.setSavePath(destinationPath)
                        entity.setVolume(removableStorage)
                        val transaction = DbTransaction2(database)
                        try {
                            transaction.update(entity)
                            updated = transaction.hasPending()
                        } finally {
                            transaction.commit()
                        }
                    }
                }
                if (updated) {
                    if (check != null) {
                        check.update(
                            CoreServiceHandle.MoveFilesMonitor.MoveFilesState.SCANNING,
                            hash
                        )
                    }
                    database.scheduleNow(hash) { notifyFinishedHash(check, hash) }
                }
            }
            if (!updated) {
                if (check != null) {
                    check.update(
                        CoreServiceHandle.MoveFilesMonitor.MoveFilesState.FAILED,
                        hash
                    )
                }
            }
        }

        // Lets scheduled tasks report FINISHED when no monitor was registered for the hash; a null
        // callback is simply ignored.
        private fun notifyFinishedHash(callback: CoreServiceHandle.MoveFilesMonitor?, hash: InfoHash) {
            if (callback != null) {
                callback.update(
                    CoreServiceHandle.MoveFilesMonitor.MoveFilesState.FINISHED,
                    hash
                )
            }
        }

        // Null-tolerant counterpart for the FAILED state, passing along the session's error
        // message.
        private fun notifyFailedMessage(
            callback: CoreServiceHandle.MoveFilesMonitor?,
            hash: InfoHash,
            message: String
        ) {
            if (callback != null) {
                callback.update(
                    CoreServiceHandle.MoveFilesMonitor.MoveFilesState.FAILED,
                    hash,
                    message
                )
            }
        }

        // Runs from the task scheduled in onTorrentRemoved, after the SCANNING state has been
        // reported.
        private fun notifyScanFinished(callback: CoreServiceHandle.RemoveTorrentMonitor, hash: InfoHash) {
            callback.update(
                CoreServiceHandle.RemoveTorrentMonitor.RemoveTorrentState.SCAN_FINISHED,
                hash
            )
        }
    }

    /**
     * Finds the row by id and falls back to the hash. A row that already has metadata counts as a
     * re-add: its time is stored, pad files are dropped and its state is saved. A row without
     * metadata counts as a new add: counters, analytics and notices are sent, and its files are
     * imported or its hash and name saved. The failure notice is shown only when the native
     * torrent is missing; a present torrent with no row does nothing.
     */
    private fun addTorrent(database: TorrentDatabase, hash: InfoHash, userData: Long) {
        var entity = database.torrentTable.findById(userData)
        if (entity == null) entity = database.torrentTable.findLocal(hash)

        var updated = false

        val torrent = NativeBridge.getTorrent(hash, true)
        if (torrent != null) {
            if (entity != null && entity.hasMetadata()) {
                // The stored time lets throttleTorrentUpdate suppress the stale notice for five
                // seconds after the re-add.
                synchronized(lastAddTimes) {
                    lastAddTimes.put(hash.hashCode(), System.currentTimeMillis())
                }
                dropPadFiles(database, entity, hash, torrent)
                saveTorrent(database, torrent, entity)
            } else if (entity != null) {
                val prefs = defaultPrefs()
                prefs.increment(Settings2.torrentsAdded)
                val wifi = isWifiConnected()
                EventTracker.reportEvent(this, "addTorrent", if (wifi) "wifi" else "not_wifi")
                VisibilityTracker.notifyShown()
                // When the session already has metadata, the file tree is imported now; otherwise
                // only the hash and name are saved.
                if (torrent.mMetadataResolved) {
                    onMetadataResolved(database, entity, torrent.mTorrentHash, torrent)
                } else {
                    entity.setHash(hash)
                    entity.name = torrent.mName
                    saveTorrent(database, torrent, entity)
                }
                // Only new adds are announced; re-adds skip this notice.
                CoreServiceHandle.notifyAdded(hash)
            }
            if (entity != null) {
                val id = entity.id
                onEntityUpdated(entity)
                // Rows that still have unfinished files are recorded as added.
                if (database.fileTable.hasUnfinishedFile(id)) markAdded(id)
            }
            updated = true
        }
        if (!updated) showAddFailure(entity)
    }

    /**
     * Deletes the row only when it lacks metadata and reports the analytics event only in that
     * case (or when no row exists); the failure notice is shown in every case.
     */
    private fun handleAddError(database: TorrentDatabase, userData: Long) {
        val entity = database.torrentTable.findById(userData)
        if (entity == null || !entity.hasMetadata()) {
            if (entity != null) {
                val transaction = DbTransaction2(database)
                try {
                    transaction.remove(entity)
                } finally {
                    transaction.commit()
                }
            }
            EventTracker.reportEvent(this, "torrent_error", "addTorrentFailed")
        }
        showAddFailure(entity)
    }

    /**
     * Returns true only when the id was not already present; uses the same monitor as the
     * pad-check methods.
     */
    private fun markAdded(id: Long): Boolean {
        synchronized(this) {
            return addedHashes.add(id)
        }
    }

    /**
     * The detail text is the device-full string when no external bytes are available, otherwise
     * the entity's error message, otherwise empty.
     */
    private fun showAddFailure(entity: TorrentEntity?) {
        val locationInfo = if (StorageLocations.availableExternalBytes() == 0L) {
            getString(R.string.text_deviceIsFull)
        } else if (entity != null) {
            entity.errorMessage() ?: ""
        } else {
            ""
        }
        val error = getString(R.string.text_torrentAddFailed, locationInfo)
        CoreServiceHandle.notifyError(error)
    }

    /**
     * Imports the torrent's file list as folder and file rows and fills the torrent totals, all in
     * one transaction. An unknown descriptor or a failed insert returns before the commit below is
     * reached, though the entity fields set here have already changed in memory.
     */
    private fun onMetadataResolved(
        database: TorrentDatabase,
        entity: TorrentEntity,
        hash: InfoHash,
        torrent: Torrent
    ) {
        logDebug("_onMetaDataResolved($hash)")

        val transaction = DbTransaction2(database)

        val parents = ArrayList<Long>()
        val fileCount = torrent.mFileProgress.size

        val folder = StorageLocations.relativePath2(torrent.mFolder)
        val path = StorageLocations.relativePath2(torrent.mPath)
        // location starts as null, so the folder's volume uuid is tried first and the path's only
        // when that is null or empty.
        val mountedLocation = run {
            var location: String? = null
            if (location == null || location.isEmpty()) {
                val loc = StorageLocations.getLocation(StorageLocations.indexFor(torrent.mFolder))
                location = loc?.uuid
            }
            if (location == null || location.isEmpty()) {
                val loc = StorageLocations.getLocation(StorageLocations.indexFor(torrent.mPath))
                location = loc?.uuid
            }
            location
        }

        applyTorrentState(entity, torrent)
        entity.setHash(hash)
        entity.setHasFiles(true)
        entity.setAddedDate(torrent.mDateAdded)
        entity.name = torrent.mName
        entity.setSavePath(path)
        entity.path = path
        entity.setVolume(mountedLocation)

        val fileProgress = torrent.mFileProgress
        val fileProgressCount = fileProgress.size

        var i = 0
        // Walks every file index the session tracks progress for; pad files get no rows.
        while (i < fileProgressCount) {
            val desc = NativeBridge.getFileDesc(hash, i, true)
            if (desc == null) {
                logWarning("onMetaDataResolved(): file desc[$i/$fileCount] is unknown")
                return
            }
            if (desc.mIsPadFile) {
                logDebug("onMetaDataResolved(): skipping pad file desc[$i/$fileCount]")
            } else {
                val test = insertFileTree(transaction, desc, torrent, entity, parents)
                if (!test) {
                    logWarning("onMetaDataResolved(): failed to load file desc[$i/$fileCount]")
                    return
                }
            }
            i++
        }

        // parents holds the ids of folders created during this import. With none, the torrent's
        // files are numbered directly; otherwise each new folder's children are numbered. For
        // example, a torrent whose files sit in folders A and B numbers A's children 1..n and B's
        // children 1..m separately.
        if (parents.isEmpty()) {
            val files = database.fileTable.getTorrentFiles(entity.id)
            renumberFiles(transaction, files)
        } else {
            for (id in parents) {
                val files = database.fileTable.getChildFilesOf(id)
                renumberFiles(transaction, files)
            }
        }
        // The streaming event is sent only when the commit succeeds and at least one file
        // extension resolves to audio or video.
        database.fillFileId(transaction, entity)
        if (transaction.commit()) {
            val extensions = NativeBridge.getFileExtensions(hash)
            if (extensions != null && hasMediaExtension(extensions)) {
                EventTracker.reportEvent(this, "streaming", "addTorrent")
            }
        }
    }

    /**
     * Copies live statistics into the torrent row. Progress, inclusion and folder totals are
     * rebuilt only when the row has files and is downloading or its state changed; otherwise only
     * the status is saved. onFilesChanged runs only when updatePaused reports a change.
     */
    private fun onTorrentUpdate(
        database: TorrentDatabase,
        session: Session,
        hash: InfoHash
    ) {
        var ok = false

        val torrent = session.getTorrent(hash, true)
        if (torrent != null && torrent.mMetadataResolved) {

            val entity = database.torrentTable.findLocal(hash)
            if (entity != null) {
                val id = entity.id

                // kind counts the files added by insertFileTree, so zero means no file rows exist
                // yet.
                val fileCount = entity.kind
                val start = entity.status
                // Number of progress slots; rows whose tier is not below it are skipped.
                val check = torrent.mFileProgress.size

                val added = ArrayList<Int>()

                entity.connectedPeers = torrent.mConnectedPeersCount
                entity.connectedSeeds = torrent.mConnectedSeedsCount
                entity.downloadRate = torrent.mDownloadRate
                entity.eta = torrent.mETA
                entity.ratio = torrent.mRatio
                entity.uploadRate = torrent.mUploadRate

                val paused = torrent.mPaused
                // The returned flag decides whether onFilesChanged runs at the end.
                ok = entity.updatePaused(paused)

                if (fileCount > 0
                    && (start == TorrentStatus.DOWNLOADING
                            || torrent.mState != start)
                ) {
                    val fileTable = database.fileTable
                    val includedFiles = fileTable.getFiles(id, true)
                    if (includedFiles.isNotEmpty()) {
                        val includeSet = ArrayList<Int>()

                        val fileMap = LongSparseArray<FileEntry>()
                        val allFiles = fileTable.getFiles(id, false)
                        // Every row's position and length is reset here so that folder totals can
                        // be rebuilt from their children below.
                        for (entry in allFiles) {
                            fileMap.put(entry.id, entry)
                            entry.setPosition(0L)
                            entry.setLength(0L)
                        }

                        var done = 0L
                        var totalSize = 0L
                        var mediaCount = 0
                        var mediaType = MediaType2.NONE

                        // For each included row the tier indexes mFileProgress; that progress
                        // becomes the row's position. A row whose size just became known is
                        // recorded in added. If it had rank 0 and is not a pad file, it is given
                        // rank 1, queued for inclusion, and its parent's rank is raised by one.
                        for (entry in includedFiles) {
                            val tier = entry.tier
                            if (tier < check) {
                                val oldSize = entry.length
                                val oldKnown = entry.hasSize()
                                var isIncluded = (entry.rank > 0)
                                val progressVal = torrent.mFileProgress[tier]
                                entry.setPosition(progressVal)
                                val newKnown = entry.hasSize()
                                if (newKnown) {
                                    if (!oldKnown) added.add(tier)
                                    if (!isIncluded) {
                                        val desc = session.getFileDesc(hash, tier, false)
                                        if (desc != null && !desc.mIsPadFile) {
                                            isIncluded = true
                                            entry.setRank(1)
                                            includeSet.add(tier)
                                            val clone = fileMap.get(entry.parentId)
                                            if (clone != null) clone.setRank(clone.rank + 1)
                                        }
                                    }
                                }
                                // Included rows add their progress to done and their length from
                                // before this update to totalSize.
                                if (isIncluded) {
                                    val fileType = entry.fileType
                                    done += progressVal
                                    totalSize += oldSize
                                    // The media type records the known streamable kinds. Video
                                    // followed by audio gives MIXED, and a lone audio file gives
                                    // AUDIO. If the first streamable file's size is not yet known,
                                    // the type stays NONE and a later file sets it.
                                    if (fileType.streamable) {
                                        if (mediaCount == 0) {
                                            if (newKnown) {
                                                mediaType = when (fileType) {
                                                    FileType.AUDIO -> MediaType2.AUDIO
                                                    FileType.VIDEO -> MediaType2.VIDEO
                                                    else -> mediaType
                                                }
                                            }
                                        } else if (newKnown && mediaType != MediaType2.MIXED) {
                                            mediaType = when (fileType) {
                                                FileType.AUDIO -> when (mediaType) {
                                                    MediaType2.VIDEO -> MediaType2.MIXED
                                                    else -> MediaType2.AUDIO
                                                }
                                                FileType.VIDEO -> when (mediaType) {
                                                    MediaType2.AUDIO -> MediaType2.MIXED
                                                    else -> MediaType2.VIDEO
                                                }
                                                else -> mediaType
                                            }
                                        }
                                        mediaCount++
                                    }
                                    // The direct parent folder accumulates this file's progress
                                    // and earlier length.
                                    val clone = fileMap.get(entry.parentId)
                                    if (clone != null) {
                                        clone.advancePosition(progressVal, oldSize)
                                    }
                                }
                            }
                        }

                        // Tells the session to include the files ranked above; the array is empty
                        // when none were newly included.
                        session.includeFiles(hash, includeSet.toIntArray(), true)

                        // deepest folders first, so each one is complete before it is added to its parent
                        allFiles.sortWith(Comparator { a, b -> b.fileNumber.compareTo(a.fileNumber) })
                        // Each row's position and length is folded into its parent.
                        for (entry in allFiles) {
                            val clone = fileMap.get(entry.parentId)
                            if (clone != null) {
                                clone.advancePosition(entry.position, entry.length)
                            }
                        }

                        applyTorrentState(entity, torrent)
                        // The torrent's totals become the sums gathered from the included files.
                        entity.setPositionAndLength(done, totalSize)

                        val transaction = DbTransaction2(database)
                        try {
                            for (entry in includedFiles) transaction.update(entry)
                            for (entry in allFiles) transaction.update(entry)
                            // fillFileId runs only when at least one streamable file was included.
                            if (mediaCount > 0) database.fillFileId(transaction, entity)
                            transaction.update(entity)
                        } finally {
                            transaction.commit()
                        }

                        // The stale callback (the download-complete notice) is only considered for
                        // torrents that are complete.
                        if (entity.isComplete()) {
                            // The stale hook receives the media type worked out above.
                            throttleTorrentUpdate(torrent, mediaType)
                        }
                    } else {
                        saveTorrent(database, torrent, entity)
                    }
                } else {
                    saveTorrent(database, torrent, entity)
                }

                // After onSessionReady has set the flag, the hook and the bookkeeping for newly
                // sized files are skipped.
                if (!sessionStopping.get()) {
                    onEntityUpdated(entity)

                    if (added.isNotEmpty()) {
                        entity.logWarn("onTorrentUpdate(): ${added.size} files downloaded")
                        markAdded(id)
                        // Each file index whose size just became known gets a delayed task for
                        // this hash.
                        for (tier in added) database.scheduleDelayed(hash, tier)
                    }
                }
            }
        }
        if (ok) onFilesChanged()
    }

    /**
     * A recorded re-add time is consumed here: if less than five seconds have passed, the stale
     * notice is skipped. For example, a re-add at t and a completed update at t+3000 ms give 3000
     * < 5000, so there is no notice. The entry is deleted, so the next completed update notifies.
     * With no entry, get returns 0 and the notice is sent, carrying the time elapsed since
     * mDateAdded.
     */
    private fun throttleTorrentUpdate(
        torrent: Torrent,
        mediaType: MediaType2
    ) {
        val update = System.currentTimeMillis()
        val notify = synchronized(lastAddTimes) {
            val hashCode = torrent.mTorrentHash.hashCode()
            val added = lastAddTimes.get(hashCode)
            if (added != 0L) {
                lastAddTimes.delete(hashCode)
                val deltaTime = update - added
                deltaTime >= TimeUnit.SECONDS.toMillis(5)
            } else {
                true
            }
        }
        if (notify) {
            val downloadTime = update - torrent.mDateAdded.time
            onTorrentStale(torrent, mediaType, downloadTime)
        }
    }

    /**
     * Runs at most once per queued hash, because removePadPending drops the hash from the queue,
     * and never after the setting records that cleanup finished. When every file descriptor is
     * known, included pad-file rows are deleted, folder totals are recomputed upwards and the
     * torrent totals are rebuilt from the root entries. Otherwise the hash is queued again.
     */
    private fun dropPadFiles(
        database: TorrentDatabase,
        entity: TorrentEntity,
        hash: InfoHash,
        torrent: Torrent
    ) {
        val updateSettings = Settings2.droppedPadFilesFromDb.read(this)
        if (updateSettings) return

        val remove = removePadPending(hash)
        if (!remove) return

        logDebug("dropping pad files for $hash")

        val id = entity.id
        val trackedSize = torrent.mFileProgress.size

        val padIds = ArrayList<Int>()
        var knownSize = 0

        for (i in torrent.mFileProgress.indices) {
            val desc = NativeBridge.getFileDesc(hash, i, false)
            if (desc != null) {
                knownSize++
                if (desc.mIsPadFile) padIds.add(desc.mIndex)
            }
        }

        // For example, 10 progress slots but only 9 known descriptors means metadata is
        // incomplete, so the hash is requeued for a later add.
        val purge = (knownSize == trackedSize)
        if (purge) {
            // delete the pad file entries and collect their parent ids
            val affectedParents = LinkedHashSet<Long>()
            for (tier in padIds) {
                val entry = database.fileTable.findFile(id, tier)
                if (entry != null && entry.isIncludedFlag()) {
                    val transaction = DbTransaction2(database)
                    try {
                        val parentId = entry.parentId
                        if (parentId != 0L) affectedParents.add(parentId)
                        transaction.remove(entry)
                    } finally {
                        transaction.commit()
                    }
                }
            }

            // recompute the totals of the affected folders, deleting those left empty
            val pendingFolders = ArrayList(affectedParents)
            // Works as a queue: each processed folder enqueues its parent, so changes rise to the
            // root. A parent reached twice is recomputed twice.
            while (pendingFolders.isNotEmpty()) {
                val folderId = pendingFolders.removeAt(0)
                val folder = database.fileTable.findById(folderId) as FileEntry?
                if (folder != null && !folder.isIncludedFlag()) {
                    val transaction = DbTransaction2(database)
                    try {
                        val children = database.fileTable.getChildFiles(folderId)
                        val retain = children.isEmpty()
                        var branchSize = 0L
                        var branchKnown = 0
                        var branchPosition = 0L
                        var branchIncluded = 0
                        var branchLength = 0L
                        var branchOrdinal = 0

                        for (node in children) {
                            val nodeTier = node.rank
                            // Adds one for each child whose isIncludedFlag is true and the kind of
                            // every other child; only ranked children add to rank, position and
                            // length.
                            branchKnown += if (node.isIncludedFlag()) 1 else node.kind
                            if (nodeTier > 0) {
                                branchIncluded += nodeTier
                                branchPosition += node.position
                                branchLength += node.length
                            }
                            branchSize += node.size
                            branchOrdinal++
                            node.setMediaId2(branchOrdinal)
                            transaction.update(node)
                        }

                        // A folder left with no children is deleted instead of updated.
                        if (retain) {
                            transaction.remove(folder)
                        } else {
                            folder.setPieceCount(children.size)
                            folder.setKind(branchKnown)
                            folder.setSize(branchSize)
                            folder.setRank(branchIncluded)
                            folder.setPosition(branchPosition)
                            folder.setLength(branchLength)
                            transaction.update(folder)
                        }
                    } finally {
                        transaction.commit()
                    }
                    // The parent is enqueued even when this folder was deleted, so its totals drop
                    // the missing child.
                    if (folder.parentId != 0L) pendingFolders.add(folder.parentId)
                }
            }

            // recompute the torrent totals from its root entries
            val rootIds = database.fileTable.getRootFileIds(id)
            val transaction = DbTransaction2(database)
            try {
                var rootSize = 0L
                var rootPosition = 0L
                var rootIncluded = 0
                var rootLength = 0L
                var mediaCount = 0
                var rootOrdinal = 0
                // Root entries are renumbered and summed in the same way as folder children, and
                // their sums become the torrent's counts and sizes.
                for (rootId in rootIds) {
                    val root = database.fileTable.findById(rootId) as FileEntry? ?: continue
                    val tier = root.rank
                    mediaCount += if (root.isIncludedFlag()) 1 else root.kind
                    if (tier > 0) {
                        rootIncluded += tier
                        rootPosition += root.position
                        rootLength += root.length
                    }
                    rootSize += root.size
                    rootOrdinal++
                    root.setMediaId2(rootOrdinal)
                    transaction.update(root)
                }
                entity.setKind(mediaCount)
                entity.setSize(rootSize)
                entity.setRank(rootIncluded)
                entity.setPosition(rootPosition)
                entity.setLength(rootLength)
                transaction.update(entity)
            } finally {
                transaction.commit()
            }

            // Persists the remaining queue; once it is empty the cleanup is recorded as done.
            savePadCheckHashes()
        } else {
            queuePadCheck(hash)
        }
    }

    /**
     * Only the session state is copied to the row before it is saved.
     */
    private fun saveTorrent(database: TorrentDatabase, torrent: Torrent, entity: TorrentEntity) {
        applyTorrentState(entity, torrent)
        val transaction = DbTransaction2(database)
        try {
            transaction.update(entity)
        } finally {
            transaction.commit()
        }
    }

    /**
     * Ensures a row exists for one file, creating missing folder rows along its path, and adds the
     * file to every folder's totals and to the torrent's totals. When the file row already exists,
     * only its rank and position are refreshed, but the torrent totals still grow. Returns false
     * when an insert returns a non-positive id.
     */
    private fun insertFileTree(
        transaction: DbTransaction2,
        desc: FileDesc,
        torrent: Torrent,
        torrentEntity: TorrentEntity,
        parents: ArrayList<Long>
    ): Boolean {
        val bytesDone = torrent.mFileProgress[desc.mIndex]
        val fileTable = transaction.owner.fileTable
        var fileEntity = fileTable.findFile(torrentEntity.id, desc.mIndex)
        var ok = true

        if (fileEntity == null) {
            // Each segment of desc.mPath becomes a folder row. A folder is looked up by depth, parent
            // and name within the torrent, so an existing row is reused and gets only the totals.
            val segments = PathUtil.split(desc.mPath)

            var tier = 0
            var parent: FileEntry? = null

            // Accumulates the path of the folders above each new folder, joined with
            // File.separator. For segments A and B, A is stored with an empty prefix and B with
            // "A".
            var folderSegment = ""
            var parentId: Long = 0

            val iterator = segments.iterator()
            while (ok && iterator.hasNext()) {
                val folderName = iterator.next()
                val nextDepth = tier + 1
                var folder = fileTable.findByTierAndName(torrentEntity.id, tier, parentId, folderName)

                var folderId = 0L
                if (folder != null) {
                    folderId = folder.id
                } else {
                    folder = FileEntry(
                        torrentEntity.id,
                        false,
                        parents.size,
                        tier,
                        parentId,
                        folderSegment,
                        folderName,
                        0L
                    )
                    folderId = transaction.insert(folder)
                    // A non-positive id stops the walk and marks the whole insert as failed.
                    ok = (folderId > 0)
                    if (ok) {
                        if (parent != null) {
                            // The parent's pieceCount counts the direct children created under it.
                            parent.pieceCount += 1
                            transaction.update(parent)
                        }
                        parents.add(folderId)
                    }
                }
                if (ok) {
                    if (tier > 0) folderSegment += File.separator
                    folderSegment += folderName
                    // Every folder on the path, new or reused, counts the file and its size;
                    // included files also add length and any bytes already done.
                    folder.setKind(folder.kind + 1)
                    folder.setSize(folder.size + desc.mFileSizeInBytes)
                    if (desc.mIncluded) {
                        folder.setRank(folder.rank + 1)
                        folder.setLength(folder.length + desc.mFileSizeInBytes)
                        if (bytesDone > 0) folder.setPosition(folder.position + bytesDone)
                    }
                    transaction.update(folder)
                }
                // The loop exits on the next check once ok is false; otherwise the walk goes one
                // level deeper.
                parent = folder
                tier = nextDepth
                parentId = folderId
            }

            if (ok) {
                fileEntity = FileEntry(
                    torrentEntity.id,
                    true,
                    desc.mIndex,
                    segments.size,
                    parentId,
                    desc.mPathName,
                    desc.mName,
                    desc.mFileSizeInBytes
                )

                val fileId = transaction.insert(fileEntity)
                if (fileId > 0) {
                    if (parent != null) {
                        parent.pieceCount += 1
                        transaction.update(parent)
                    }
                } else {
                    fileEntity = null
                    ok = false
                }
            } else {
                fileEntity = null
            }
        }

        if (fileEntity != null) {
            // Rank is 1 for an included file and 0 otherwise; position is the bytes already done.
            fileEntity.setRank(if (desc.mIncluded) 1 else 0)
            fileEntity.setPosition(bytesDone)
            transaction.update(fileEntity)
        }

        // For example, two included files of 100 and 50 bytes with 30 bytes done leave kind 2,
        // size 150, rank 2, length 150 and position 30.
        if (ok) {
            torrentEntity.setKind(torrentEntity.kind + 1)
            torrentEntity.setSize(torrentEntity.size + desc.mFileSizeInBytes)
            if (desc.mIncluded) {
                torrentEntity.setRank(torrentEntity.rank + 1)
                torrentEntity.setLength(torrentEntity.length + desc.mFileSizeInBytes)
                if (bytesDone > 0) {
                    torrentEntity.setPosition(torrentEntity.position + bytesDone)
                }
            }
        }

        return ok
    }

    /**
     * Assigns 1..n in the collection's iteration order and queues each update.
     */
    private fun renumberFiles(
        transaction: DbTransaction2,
        files: Collection<FileEntry>
    ) {
        var ordinal = 0
        for (entry in files) {
            ++ordinal
            entry.setMediaId2(ordinal)
            transaction.update(entry)
        }
    }

    private fun applyTorrentState(entity: TorrentEntity, torrent: Torrent) {
        entity.setStatus(torrent.mState)
    }

    /**
     * Clears the listed ad and location settings on each core start. autoStartOnBoot is cleared
     * unless the SDK is at least P and below S. The stored limits are then passed to the native
     * bridge before onCoreReady runs.
     */
    private fun startCore() {
        logDebug("entered onCoreStartup()")

        val prefs = defaultPrefs()

        Settings2.adInterstitialShownCount.clear(this)
        Settings2.lastInterstitial.clear(this)
        Settings2.lastStartupInterstitial.clear(this)
        Settings2.adTorrentInterstitialCount.clear(this)
        Settings2.latitude.clear(this)
        Settings2.longitude.clear(this)
        Settings2.zipCode.clear(this)

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P
            || Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
        ) {
            Settings2.autoStartOnBoot.clear(this)
        }

        val autoManageLimit = prefs.getPref(Settings2.autoManageLimit)
        NativeBridge.setAutoManageLimit(autoManageLimit)

        val downloadLimit = prefs.getPref(Settings2.downloadLimit)
        NativeBridge.setDownloadLimit(downloadLimit)

        val uploadLimit = prefs.getPref(Settings2.uploadLimit)
        NativeBridge.setUploadLimit(uploadLimit)

        logDebug("onCoreStartup() started")

        onCoreReady()

        logDebug("leave onCoreStartup()")
    }

    /**
     * Holds the service monitor; removePadPending synchronizes on the same object, which Kotlin
     * monitors allow to be re-entered.
     */
    private fun forgetTorrent(hash: InfoHash, userData: Long) {
        synchronized(this) {
            removePadPending(hash)
            addedHashes.remove(userData)
        }
    }

    @Synchronized
    private fun removePadPending(hash: InfoHash): Boolean {
        // An empty hash gets index -1, so it never matches; the result tells dropPadFiles whether
        // a check was pending.
        val found = if (hash.isEmpty) -1 else pendingPadChecks.indexOfKey(hash.hashCode())
        if (found < 0) return false
        pendingPadChecks.removeAt(found)
        return true
    }

    open fun logDebug(message: String) {
        Logger2.logDebug(this, message)
    }

    override fun tag(): String {
        return Logger2.tagOf(this)
    }

    open fun logInfo(message: String) {
        Logger2.logInfo(this, message)
    }

    open fun logWarning(message: String) {
        Logger2.logWarn(this, message)
    }

    open fun logError(message: String) {
        Logger2.logError(this, message)
    }

    /**
     * Returns whether unregistering succeeded; onSessionStop logs a warning on false.
     */
    abstract fun unregisterReceiver2(receiver: BroadcastReceiver): Boolean

    abstract fun isWifiConnected(): Boolean

    abstract fun onCoreReady();
    abstract fun onFilesChanged();
    abstract fun onEntityUpdated(entity: TorrentEntity);
    abstract fun onTorrentStale(torrent: Torrent, mediaType: MediaType2, time: Long);

    /**
     * Exposes the session listener so that subclasses can hand it to the native session.
     */
    protected fun getSessionListener(): NativeBridge.Listener {
        return sessionListener
    }

    /**
     * Subclasses register move monitors here under the hash's hashCode so the move callbacks can
     * find them.
     */
    protected fun getCheckCallbacks(): SparseArray<CoreServiceHandle.MoveFilesMonitor> {
        return checkCallbacks
    }

    /**
     * Subclasses register removal monitors here under the hash's hashCode.
     */
    protected fun getMoveCallbacks(): SparseArray<CoreServiceHandle.RemoveTorrentMonitor> {
        return moveCallbacks
    }

    /**
     * Empty hashes are ignored; adding the same hash again overwrites its slot.
     */
    protected fun queuePadCheck(hash: InfoHash) {
        synchronized(this) {
            if (!hash.isEmpty) {
                pendingPadChecks.put(hash.hashCode(), hash)
            }
        }
    }

    /**
     * Writes the pending hashes as strings. When none remain, the key is removed and
     * droppedPadFilesFromDb is set true, which makes dropPadFiles return immediately afterwards.
     * apply commits the edit asynchronously.
     */
    protected fun savePadCheckHashes() {
        synchronized(this) {
            val prefs = defaultPrefs()
            val editor = prefs.edit()
            val hashes: MutableSet<String> = HashSet()
            var i = 0
            val count = pendingPadChecks.size()
            while (i < count) {
                hashes.add(pendingPadChecks.valueAt(i).toString())
                i++
            }
            if (hashes.isEmpty()) {
                editor.remove("TorrentHashesToCheckForPadFiles")
                editor.putBoolean(Settings2.droppedPadFilesFromDb.key, true)
                logDebug("saveTorrentHashestoCheckForPadFiles(): done")
            } else {
                editor.putStringSet("TorrentHashesToCheckForPadFiles", hashes)
                logDebug("saveTorrentHashestoCheckForPadFiles(): ${hashes.size} torrents to go")
            }
            editor.apply()
        }
    }

}
