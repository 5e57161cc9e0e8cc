/*
 * Runs a bound Android service that hosts a native torrent core and routes torrent commands either
 * to that core or to a remote controller. onCreate queues initialize on a single worker thread,
 * which prepares the folders, the database, the CPU and Wi-Fi locks, a power monitor and a
 * connectivity receiver, and then starts the core. onCoreReady then queues
 * restoreTorrentsOnWorker, which re-adds stored torrents and posts onCoreStartedOnWorker to the
 * main thread, and that sets coreStarted, which notifyStatusChanged and runStatusTaskIfStarted
 * wait on. Native and database work goes through the one-thread executor in submission order,
 * while the main-thread handler carries delayed and periodic steps. Clients reach the service
 * through LocalBinder or the static instance.
 */
package com.brinodex.app.service

import app.analytics.EventTracker
import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.os.Binder
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import androidx.annotation.StringRes
import com.brinodex.app.BTApp
import com.brinodex.app.R
import com.brinodex.app.main.MainActivity
import com.brinodex.btlib.model.Torrent
import app.ads.request.DownloadTask
import app.ads.request.FileUtils
import app.ads.request.MediaType2
import app.ads.request.PathUtil
import app.ads.request.StorageLocations
import app.ads.request.InfoHash
import app.ads.request.TorrentStatus
import core.NativeBridge
import app.media2.DbTransaction2
import app.media2.TorrentAction
import app.media2.TorrentDatabase
import app.media2.TorrentEntity
import app.http2.Credentials
import app.picker.ConnectionListener
import app.service.BatteryPowerMonitor
import app.service.NotificationHelper
import app.util2.AppInfoHolder
import app.util2.DownloadFolders
import app.util2.NetworkMonitor
import app.util2.NetworkState
import app.util2.Settings2
import app.util2.defaultPrefs
import app.util2.getPref
import java.io.File
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

class CoreService : TorrentService() {
    /**
     * One thread runs every queued task in submission order, so a slow native or database call
     * here delays all later commands.
     */
    private val executor: Executor = Executors.newSingleThreadExecutor()
    val binder = LocalBinder()
    /**
     * Runs on the main looper and carries the periodic wake-lock check, the post-listen delay and
     * the hand-off from restore to core-started.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * refreshWakeLocksOnWorker reposts this runnable each time it runs, so once started it forms a
     * repeating 30-second loop until onDestroy removes it.
     */
    private val periodicCheck = Runnable { scheduleStatusUpdate() }
    private val connectivityReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // The noConnectivity extra marks a lost connection; the session is paused only when
            // the stored state actually changes, so repeated disconnect broadcasts do not pause it
            // again.
            if (intent.getBooleanExtra("noConnectivity", false)) {
                if (setNetworkState(NetworkState.NOT_CONNECTED)) {
                    NativeBridge.pauseSession()
                }
            } else if (refreshNetworkStateFor()) {
                // refreshNetworkStateFor returns true whenever the new state is connected, even if
                // it is unchanged, so every such broadcast retries remote login and re-listening.
                remoteController.autoLogin()
                notifyStatusChanged()
            }
        }
    }
    private lateinit var serviceNotifications: NotificationHelper
    private lateinit var remoteController: RemoteController
    /**
     * Read and written only inside synchronized(this), through currentNetworkState and
     * setNetworkState.
     */
    private var networkState: NetworkState = NetworkState.NOT_CONNECTED
    private var wakeLock: PowerManager.WakeLock? = null
    private var wifiLock: WifiManager.WifiLock? = null

    // Pauses or resumes the session depending on the current network policy
    private val statusTask = Runnable { updateNetworkPolicyOnWorker(this) }
    /**
     * Set to true on the main thread by onCoreStartedOnWorker; it gates notifyStatusChanged and
     * runStatusTaskIfStarted.
     */
    private var coreStarted = false
    /**
     * Set by initialize when a folder, the database or the native core fails to come up, and read
     * through hasStartFailed.
     */
    private var startFailed = false
    /**
     * These counters feed the progress notification; refreshTorrentCounts resets them, while
     * restoreTorrentsOnWorker only adds to them.
     */
    private var activeDownloads: Int = 0
    private var seedingTorrents: Int = 0
    private var sessionWatcher: BatteryPowerMonitor? = null
    private var padFileChecker: StatsThread? = null
    /**
     * Set only after the database opens, so onDestroy calls TorrentDatabase.shutdown only when
     * there is something to shut down.
     */
    private var databaseAttached = false

    /**
     * Runs on the worker thread; each early return sets startFailed and shows a notice, which
     * skips the locks, the receiver and the core start that come later.
     */
    private fun initialize() {
        showForegroundNotification(R.string.text_core_starting)

        StorageLocations.init(this)
        var torrentDir: File? = StorageLocations.getTorrentDir(this)
        // An exception from mkdirs is swallowed; the FileUtils.exists check below turns any
        // failure into a null directory.
        try {
            if (!torrentDir!!.exists()) {
                torrentDir.mkdirs()
            }
        } catch (ignored: Exception) {
        }
        if (!FileUtils.exists(torrentDir)) {
            logWarning("Could not create directory: " + torrentDir!!.absolutePath)
            torrentDir = null
        }
        val downloadsDir = DownloadFolders.getDownloadsDir(this)
        if (torrentDir == null || downloadsDir == null) {
            logWarning("onCreate(): failed to create folders needed by the application.")
            startFailed = true
            serviceNotifications.showStoppedNotice()
            return
        }

        // The media import is requested only until the flag is written, and the flag is written
        // only after the database opens, so a failed open leaves the import to be tried again on
        // the next start.
        val setupMedia = !Settings2.importedMediaOnce.read(this)
        val db = TorrentDatabase.open(this, AppInfoHolder.isDebugMode(), setupMedia)
        if (db == null) {
            logWarning("onCreate(): failed to attach database.")
            startFailed = true
            serviceNotifications.showErrorNotice()
            return
        }
        databaseAttached = true
        if (setupMedia) {
            Settings2.importedMediaOnce.write(this, true)
        }

        // Keeps the CPU on while torrents are active
        val pm = getSystemService(POWER_SERVICE) as? PowerManager
        if (pm != null) {
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "bt:CoreServiceWakeLock")
            // Without reference counting, one release undoes any number of acquires, which matches
            // updateWakeLocks acquiring only when the lock is not held.
            wakeLock!!.setReferenceCounted(false)
        }

        // Maintains Wi-Fi capability if device goes to sleep
        val app = application as BTApp
        val wifiManager = app.getSystemService(WIFI_SERVICE) as? WifiManager
        if (wifiManager != null) {
            wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "BtWifiLock")
            wifiLock!!.setReferenceCounted(false)
        }

        // The watcher needs the main-thread handler; forceRecheck makes it evaluate the power
        // state at once, not on the next change.
        sessionWatcher = BatteryPowerMonitor(handler, this)
        resumeSessionWatcher()

        // Enable network state listener
        refreshNetworkStateFor()
        // The network state is read before the receiver is registered, so canTransfer has a value
        // even if no broadcast arrives.
        val intent = IntentFilter()
        intent.addAction(ConnectivityManager.CONNECTIVITY_ACTION)
        registerReceiver(connectivityReceiver, intent)

        // Start the native core
        val ver = "[.-]".toRegex().split(AppInfoHolder.getAppVersion(), 0).map {
            try {
                it.toInt()
            } catch (e: NumberFormatException) {
                0
            }
        }
        if (!NativeBridge.startCore(
                ver[0], ver[1], ver[2],
                "core_jni", false, torrentDir.absolutePath,
                getSessionListener()
            )
        ) {
            logWarning("onCreate(): failed to start API.")
            startFailed = true
            serviceNotifications.showErrorNotice()
        } else {
            // Database torrents are synced only after the core has started; on failure the error
            // notice stays and the database remains attached for onDestroy to close.
            db.syncTorrents()
        }
    }

    // -- TorrentService overrides --
    override fun onCoreReady() {
        // Because initialize was queued first in onCreate, the single-thread executor runs this
        // restore only after initialize has finished.
        executor.execute { restoreTorrentsOnWorker(this) }
    }

    override fun onFilesChanged() {
        // Called after file changes; the counts are recomputed on the calling thread from the
        // database.
        CoreServiceHandle.notifyFilesChanged()
        refreshTorrentCounts()
    }

    /**
     * Handles a finished download: it notifies, records the elapsed time, may start auto shutdown,
     * and refreshes the counts.
     */
    override fun onTorrentStale(torrent: Torrent, mediaType: MediaType2, elapsed: Long) {
        notifyTorrentDownloadComplete(torrent.mName)
        CoreServiceHandle.notifyMediaComplete(mediaType)
        EventTracker.reportDuration(this, "downloadComplete", elapsed)
        scheduleAutoShutdown()
        refreshTorrentCounts()
    }

    override fun onEntityUpdated(torrentEntity: TorrentEntity) {
        // Only pause-capture and resume-capture actions are forwarded; the main-thread post then
        // queues the work behind any worker tasks that are already pending.
        when (torrentEntity.action()) {
            TorrentAction.PAUSE_CAPTURE, TorrentAction.RESUME_CAPTURE ->
                handler.post { queueTorrentTaskOnWorker(this, torrentEntity) }
            else -> {}
        }
    }

    // -- Fields --
    val isNetworkReady: Boolean?
        get() {
            val plugged = sessionWatcher
            return plugged?.isSaverActive
        }

    // -- Internal --
    override fun isWifiConnected(): Boolean = currentNetworkState().isWifi
    val isConnected: Boolean
        get() = currentNetworkState().isConnected
    val isCoreStarted: Boolean
        get() = synchronized(this) { coreStarted }
    val hasStartFailed: Boolean
        get() = synchronized(this) { startFailed }

    private fun currentNetworkState(): NetworkState {
        synchronized(this) {
            return networkState
        }
    }

    /**
     * Returns true only when the state really changes, which lets the receiver skip a redundant
     * pause.
     */
    private fun setNetworkState(state: NetworkState): Boolean {
        synchronized(this) {
            val changed = networkState != state
            if (changed) {
                logDebug("network state changed from $networkState to $state")
                networkState = state
            }
            return changed
        }
    }

    /**
     * Stores the current state and returns whether it is connected, not whether it changed.
     */
    private fun refreshNetworkStateFor(): Boolean {
        val state = NetworkMonitor.currentState(this)
        val connected = state.isConnected
        setNetworkState(state)
        return connected
    }

    // Transfers need a connection, no power restriction and, on mobile data, no Wi-Fi-only setting
    private fun canTransfer(): Boolean {
        // With no watcher, which is the case until initialize gets this far, transfers are always
        // refused; for example, on mobile data with WIFI_ONLY set, the answer is false even while
        // connected.
        val watcher = sessionWatcher
        if (watcher == null || watcher.isLowPowerMode) return false
        val state = currentNetworkState()
        if (!state.isConnected) return false
        if (state.isMobile && getPref(defaultPrefs(this), Settings2.WIFI_ONLY)) return false
        return true
    }

    /**
     * A torrent counts as downloading when it is not paused, is neither FINISHED nor SEEDING, and
     * has a file with rank above 0 whose position is below its length; for example, rank 1 at
     * position 500 of 1000 counts.
     */
    private fun hasActiveDownloads(): Boolean {
        val db = TorrentDatabase.getInstance() ?: return false
        try {
            for (t in db.torrentTable.findAll()) {
                if (t.isPaused()) continue
                val s = t.status
                if (s === TorrentStatus.FINISHED || s === TorrentStatus.SEEDING) continue
                val incomplete = db.fileTable.getFiles(t.id, true)
                    .any { it.getRank() > 0 && it.getPosition() < it.getLength() }
                if (incomplete) return true
            }
            return false
        } finally {
            // Each non-null getInstance result in this class is paired with decRefCount in a
            // finally block, including on early return or exception.
            db.decRefCount()
        }
    }

    @SuppressLint("WakelockTimeout")
    private fun updateWakeLocks(running: Boolean) {
        if (wakeLock != null) {
            if (running) {
                if (!wakeLock!!.isHeld) wakeLock!!.acquire()
            } else if (wakeLock!!.isHeld) wakeLock!!.release()
        }
        if (wifiLock != null) {
            if (running) {
                if (isWifiConnected()) {
                    if (!wifiLock!!.isHeld) wifiLock!!.acquire()
                } else if (wifiLock!!.isHeld) wifiLock!!.release()
            } else if (wifiLock!!.isHeld) wifiLock!!.release()
        }
    }

    /**
     * The foreground notification with id 10 is shown only after the app has started activities;
     * any exception from startForeground is swallowed.
     */
    private fun showForegroundNotification(@StringRes textId: Int) {
        try {
            val app = application as BTApp
            if (app.hasStartedActivities()) {
                startForeground(10, serviceNotifications.createNotice(textId))
            }
        } catch (ignored: Exception) {
        }
    }

    private fun createTempTorrentFile(path: String): File? {
        // A temp file is made only for a non-empty path inside managed storage whose directory
        // exists; with a null suffix, createTempFile names it ".torrent_<random>.tmp". Otherwise
        // the result is null.
        if (path.isNotEmpty() && StorageLocations.isInStorage(path)) {
            val dir = File(path)
            try {
                if (dir.exists()) {
                    return File.createTempFile(".torrent_", null, dir)
                }
            } catch (ignored: Exception) {
            }
        }
        return null
    }

    /**
     * Sends the hash to remoteOp for remote entities and to localOp for all others.
     */
    private fun dispatchByState(
        torrentEntity: TorrentEntity,
        localOp: (InfoHash) -> Unit,
        remoteOp: (InfoHash) -> Unit
    ) {
        val hash = torrentEntity.hash
        if (torrentEntity.isRemote()) {
            remoteOp(hash)
        } else {
            localOp(hash)
        }
    }

    private fun addTorrentEntry(torrentEntity: TorrentEntity, spec: String, downloadDir: String?): Int {
        // Passes whether a size is known and whether a pause is pending; the returned code is what
        // addTorrentOnWorker treats as success when it is 0.
        return NativeBridge.addTorrent(
            torrentEntity.id, torrentEntity.hash, spec, downloadDir,
            torrentEntity.size > 0L, TorrentAction.PAUSE_CAPTURE == torrentEntity.action()
        )
    }

    private fun scheduleStatusUpdate() {
        // Starts or restarts the periodic wake-lock cycle; it also runs from the handler through
        // periodicCheck.
        executor.execute { refreshWakeLocksOnWorker(this) }
    }

    private fun forTorrentAsync(
        torrentId: Long,
        localOp: (InfoHash) -> Unit,
        remoteOp: (InfoHash) -> Unit
    ) {
        executor.execute { forTorrentOnWorker(torrentId, this, localOp, remoteOp) }
    }

    private fun forEachTorrentAsync(localOp: (InfoHash) -> Unit, remoteOp: (InfoHash) -> Unit) {
        executor.execute { forEachTorrentOnWorker(this, localOp, remoteOp) }
    }

    /**
     * Remote priorities use 2 for wanted and 0 for unwanted; local file numbers are copied into a
     * new IntArray before the async hop, so later changes to the caller's collection do not reach
     * the worker.
     */
    fun setFilePriorities(remote: Boolean, hash: InfoHash, fileNumbers: Collection<Int>, wanted: Boolean) {
        if (remote) {
            remoteController.setFilePriorities(hash.toString(), fileNumbers, if (wanted) 2 else 0)
        } else {
            val priorities = fileNumbers.toIntArray()
            executor.execute { applyFilePriorities(hash, priorities, wanted) }
        }
    }

    fun monitorTorrentMove(monitor: CoreServiceHandle.MoveFilesMonitor) {
        // The move runs on the worker; the monitor receives STARTED or FAILED from
        // moveFilesOnWorker.
        executor.execute { moveFilesOnWorker(monitor, this) }
    }

    // -- Service callbacks --
    private fun updateNotificationCounts(active: Int, seeding: Int) {
        serviceNotifications.showProgressNotice(active, seeding)
    }

    private fun notifyTorrentDownloadComplete(name: String) {
        serviceNotifications.showDownloadComplete(name)
    }

    fun pauseAllTorrents() {
        // Applies to every stored torrent, each routed by whether it is remote.
        forEachTorrentAsync(NativeBridge::pauseTorrent, remoteController::pauseTorrent)
    }

    fun pauseTorrent(torrentId: Long) {
        forTorrentAsync(torrentId, NativeBridge::pauseTorrent, remoteController::pauseTorrent)
    }

    fun setAllowBackground(allow: Boolean) {
        CoreServiceHandle.setAllowBackground(allow)
    }

    fun registerMonitor(monitor: CoreServiceHandle.RemoveTorrentMonitor) {
        // Queues removal of the monitor's torrent on the worker; results reach the monitor through
        // onStateChanged.
        executor.execute { removeTorrentOnWorker(monitor, this) }
    }

    fun resumeAllTorrents() {
        forEachTorrentAsync(NativeBridge::resumeTorrent, remoteController::resumeTorrent)
    }

    fun resumeTorrent(torrentId: Long) {
        forTorrentAsync(torrentId, NativeBridge::resumeTorrent, remoteController::resumeTorrent)
    }

    fun runStatusTaskIfStarted() {
        // Reads coreStarted without the lock that isCoreStarted uses.
        if (coreStarted) {
            runStatusTask()
        }
    }

    override fun unregisterReceiver2(receiver: BroadcastReceiver): Boolean {
        // Android's unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, for example when initialize returned before registering it; that case
        // becomes false.
        return try {
            unregisterReceiver(receiver)
            true
        } catch (e: IllegalArgumentException) {
            false
        }
    }

    private fun runStatusTask() {
        executor.execute(statusTask)
    }

    /**
     * The quitting flag stays set until onDestroy clears it.
     */
    fun quit() {
        logDebug("Quitting the core thread")
        quitting = true
        showForegroundNotification(R.string.text_core_stopping)
        NativeBridge.stopCore()
    }

    fun setUploadLimitAsync(rate: Int) {
        executor.execute { setUploadLimitNative(rate) }
    }

    /**
     * Clears the pending action and commits it before the native pause or resume, so the stored
     * entity no longer carries that action when the call runs; commit sits in finally so the
     * transaction ends even if update throws.
     */
    private fun applyPendingAction(torrentId: Long) {
        val db = TorrentDatabase.getInstance() ?: return
        try {
            val t = db.torrentTable.findById(torrentId) ?: return
            val hash = t.hash
            when (t.action()) {
                TorrentAction.PAUSE_CAPTURE -> {
                    t.setAction(TorrentAction.NONE)
                    val tx = DbTransaction2(db)
                    try {
                        tx.update(t)
                    } finally {
                        tx.commit()
                    }
                    NativeBridge.pauseTorrent(hash)
                }
                TorrentAction.RESUME_CAPTURE -> {
                    t.setAction(TorrentAction.NONE)
                    val tx = DbTransaction2(db)
                    try {
                        tx.update(t)
                    } finally {
                        tx.commit()
                    }
                    NativeBridge.resumeTorrent(hash)
                }
                else -> {}
            }
        } finally {
            db.decRefCount()
        }
    }

    override fun onBind(intent: Intent): IBinder {
        return binder
    }

    override fun onCreate() {
        // serviceNotifications is created before initialize is queued because initialize's failure
        // paths use it; remoteController must exist before the connectivity receiver can fire.
        super.onCreate()
        serviceNotifications = NotificationHelper(this, MainActivity::class.java)
        instance = this
        remoteController = RemoteController(this, ::notifyTorrentDownloadComplete)
        remoteController.autoLogin()
        // The heavy start-up runs on the worker, so onCreate returns quickly.
        executor.execute { initialize() }
    }

    override fun onDestroy() {
        logDebug("onDestroy")
        // Teardown order: pending work and the remote link stop first, then the locks, the stats
        // thread, the receiver, the watcher and the database are released.
        DownloadTask.cancelAll()
        remoteController.disconnect()
        handler.removeCallbacks(periodicCheck)

        // Release resources
        updateWakeLocks(false)
        if (padFileChecker != null) {
            padFileChecker!!.shutdown()
        }
        padFileChecker = null
        if (!unregisterReceiver2(connectivityReceiver)) {
            logDebug("failed to unregister connectivity-change receiver")
        }
        if (sessionWatcher != null) {
            sessionWatcher!!.release()
        }
        sessionWatcher = null
        if (databaseAttached) {
            databaseAttached = false
            TorrentDatabase.shutdown()
        }

        // Cleanup service/notifications
        serviceNotifications.cancelAll()
        // Clears every remaining handler callback, including any delayed runStatusTask from the
        // listen step.
        handler.removeCallbacksAndMessages(null)
        stopForeground(true)
        quitting = false
        logDebug("destroyed")
        super.onDestroy()
        // Listeners hear that the core stopped only after super.onDestroy has run.
        CoreServiceHandle.notifyCoreStopped()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent != null) {
            // The CoreService.started_foreground extra requests the starting notice; every
            // non-null intent is also passed to onDismissed.
            val doStart = intent.getBooleanExtra("CoreService.started_foreground", false)
            if (doStart) {
                showForegroundNotification(R.string.text_core_starting)
            }
            serviceNotifications.onDismissed(intent)
        }
        return super.onStartCommand(intent, flags, startId)
    }

    fun notifyStatusChanged() {
        // Ignored until the core has started; once started, it re-binds the listen ports and then
        // re-applies the network policy.
        if (coreStarted) {
            executor.execute { updateConnectivityStateOnWorker(this) }
        }
    }

    fun setDownloadLimit(rate: Int) {
        executor.execute { setDownloadLimitNative(rate) }
    }

    /**
     * Returns null when there is no watcher yet.
     */
    fun resumeSessionWatcher() = sessionWatcher?.forceRecheck()

    /**
     * Runs on the caller's thread. It counts local, unpaused torrents as active, otherwise as
     * seeding if they are seeding; for example, one active local torrent, one paused seeder and
     * one local seeder give 1 and 1.
     */
    fun refreshTorrentCounts() {
        val db = TorrentDatabase.getInstance()
        var all: List<TorrentEntity>? = null
        if (db != null) {
            try {
                all = db.torrentTable.findAll()
            } finally {
                db.decRefCount()
            }
        }
        activeDownloads = 0
        seedingTorrents = 0
        if (all != null) {
            for (t in all) {
                if (t.isActive() && !t.isPaused() && !t.isRemote()) {
                    activeDownloads++
                } else if (t.isSeeding() && !t.isPaused() && !t.isRemote()) {
                    seedingTorrents++
                }
            }
        }
        updateNotificationCounts(activeDownloads, seedingTorrents)
    }

    fun setTransferLimitAsync(rate: Int) {
        executor.execute { setTransferLimitNative(rate) }
    }

    fun addTorrent(isLink: Boolean, url: String, downloadFolder: String) {
        executor.execute { addTorrentOnWorker(url, this, isLink, downloadFolder) }
    }

    fun scheduleAutoShutdown() {
        val prefs = defaultPrefs(this)
        // Shutdown is checked only when the AUTO_SHUTDOWN preference is on, and the check itself
        // runs on the worker.
        if (getPref(prefs, Settings2.AUTO_SHUTDOWN)) {
            executor.execute { checkAutoShutdownOnWorker(this) }
        }
    }

    /**
     * Binder for clients in the same process; apart from getService, each call is passed to
     * remoteController, and isRemoteLoggedIn reports stored credentials, not a live session.
     */
    inner class LocalBinder : Binder() {
        fun addMonitor(monitor: ConnectionListener) {
            remoteController.addMonitor(monitor)
        }

        fun getService(): CoreService {
            return this@CoreService
        }

        fun isRemoteConnected(): Boolean {
            return remoteController.isConnected()
        }

        fun isRemoteLoggedIn(): Boolean {
            return remoteController.hasStoredCredentials()
        }

        fun login(credentials: Credentials) {
            remoteController.login(credentials)
        }

        fun logout() {
            remoteController.logout()
        }

        fun removeMonitor(monitor: ConnectionListener): Boolean {
            return remoteController.removeMonitor(monitor)
        }
    }

    companion object {
        /**
         * Assigned in onCreate; as a lateinit property, reading it before then throws
         * UninitializedPropertyAccessException.
         */
        lateinit var instance: CoreService
        private var quitting = false
        /**
         * 2 000 ms between re-binding the listen ports and re-applying the network policy.
         */
        private val LISTEN_DELAY = TimeUnit.SECONDS.toMillis(2)
        /**
         * 30 000 ms between wake-lock checks.
         */
        private val PERIODIC_CHECK_INTERVAL = TimeUnit.SECONDS.toMillis(30)

        @JvmStatic
        @Synchronized
        fun isQuitting(): Boolean {
            return quitting
        }

        /**
         * Runs once per core-ready event on the worker: it counts torrents, collects a spec for
         * each local torrent, queues pad-file checks, re-adds torrents to the core, starts the
         * stats thread and hands off to the main thread.
         */
        private fun restoreTorrentsOnWorker(service: CoreService) {
            val db = TorrentDatabase.getInstance()
            var all: List<TorrentEntity>? = null
            if (db != null) {
                try {
                    all = db.torrentTable.findAll()
                } finally {
                    db.decRefCount()
                }
            }
            if (all != null) {
                val prefs = defaultPrefs(service)
                val queue: MutableList<Pair<TorrentEntity, String>> = ArrayList()
                for (t in all) {
                    // Local unpaused active torrents count as downloads; any other torrent that is
                    // seeding counts as seeding here.
                    if (t.isActive() && !t.isPaused() && !t.isRemote()) {
                        service.activeDownloads++
                    } else if (t.isSeeding()) {
                        service.seedingTorrents++
                    }
                    if (!t.isRemote()) {
                        val spec = t.url
                        // The extracted path is used when there is one, otherwise the raw url; an
                        // empty result skips the torrent.
                        val path = PathUtil.extractPath(spec)
                        val cause: CharSequence = path ?: t.url
                        if (cause.length > 0) {
                            queue.add(Pair(t, cause.toString()))
                        }
                    }
                }
                service.updateNotificationCounts(service.activeDownloads, service.seedingTorrents)
                // Pad-file checks are queued only while droppedPadFilesFromDb is unset, covering
                // stored hashes and every restored local torrent, and the combined set is saved
                // afterwards.
                if (!Settings2.droppedPadFilesFromDb.readValue(prefs)) {
                    val storedHashes = run {
                        var v: Set<String>? = null
                        try {
                            // getStringSet throws ClassCastException when the key holds another
                            // type; any exception here leaves the set null.
                            v = prefs.getStringSet("TorrentHashesToCheckForPadFiles", null)
                        } catch (ignored: Exception) {
                        }
                        v
                    }
                    if (storedHashes != null) {
                        for (t in storedHashes) {
                            service.queuePadCheck(InfoHash.fromHexString(t))
                        }
                    }
                    for (pair in queue) {
                        service.queuePadCheck(pair.first.hash)
                    }
                    service.savePadCheckHashes()
                }
                for (torrent in queue) {
                    // A null download directory is passed, so the core gets only the stored spec.
                    service.addTorrentEntry(torrent.first, torrent.second, null)
                }
            }
            // The stats thread is started only once per service instance and is shut down in
            // onDestroy.
            if (service.padFileChecker == null) {
                service.padFileChecker = StatsThread.start(service)
            }
            // The hand-off goes through the main thread so that coreStarted is set there.
            service.handler.post { onCoreStartedOnWorker(service) }
        }

        private fun updateNetworkPolicyOnWorker(service: CoreService) {
            // Runs through statusTask: the session resumes only when canTransfer allows it,
            // otherwise it pauses.
            if (service.canTransfer()) {
                NativeBridge.resumeSession()
            } else {
                NativeBridge.pauseSession()
            }
        }

        /**
         * Null entries from findAll are skipped; the rest are routed by dispatchByState.
         */
        private fun forEachTorrentOnWorker(
            service: CoreService,
            localOp: (InfoHash) -> Unit,
            remoteOp: (InfoHash) -> Unit
        ) {
            val db = TorrentDatabase.getInstance()
            if (db != null) {
                try {
                    val all = db.torrentTable.findAll()
                    for (t in all) {
                        if (t != null) {
                            service.dispatchByState(t, localOp, remoteOp)
                        }
                    }
                } finally {
                    db.decRefCount()
                }
            }
        }

        private fun forTorrentOnWorker(
            torrentId: Long, service: CoreService, localOp: (InfoHash) -> Unit,
            remoteOp: (InfoHash) -> Unit
        ) {
            val db = TorrentDatabase.getInstance()
            if (db != null) {
                try {
                    val t = db.torrentTable.findById(torrentId)
                    if (t != null) {
                        service.dispatchByState(t, localOp, remoteOp)
                    }
                } finally {
                    db.decRefCount()
                }
            }
        }

        /**
         * The move happens only when the hash is non-empty and the destination differs from
         * savePath. The monitor is registered under the hash's hashCode before the native call, so
         * the core's callbacks can find it, and it is removed again if the call fails.
         */
        private fun moveFilesOnWorker(monitor: CoreServiceHandle.MoveFilesMonitor, service: CoreService) {
            var torrentHash: InfoHash = InfoHash.EMPTY
            var name: String? = null
            var moved = false
            val db = TorrentDatabase.getInstance()
            if (db != null) {
                try {
                    val t = db.torrentTable.findById(monitor.torrentId)
                    if (t != null) {
                        torrentHash = t.hash
                        name = t.path
                        if (!torrentHash.isEmpty() && t.savePath != monitor.destination) {
                            val localRoot = t.savePath
                            monitor.setTempFile(service.createTempTorrentFile(localRoot))
                            service.getCheckCallbacks().put(torrentHash.hashCode(), monitor)
                            t.logWarn("API.moveFileStorage")
                            moved = NativeBridge.moveFileStorage(torrentHash, monitor.destination)
                            if (moved) {
                                monitor.update(
                                    CoreServiceHandle.MoveFilesMonitor.MoveFilesState.STARTED,
                                    torrentHash, ""
                                )
                            } else {
                                service.getCheckCallbacks().remove(torrentHash.hashCode())
                                monitor.dispose()
                            }
                        }
                    }
                } finally {
                    db.decRefCount()
                }
            }
            // Reached when the torrent or database is missing, the destination is unchanged or the
            // native call fails; the message names the torrent path when it is known, otherwise it
            // stays empty.
            if (!moved) {
                var msg = ""
                if (msg.isEmpty() && name != null) {
                    msg = service.getString(R.string.text_move_files_failed, name)
                }
                monitor.update(CoreServiceHandle.MoveFilesMonitor.MoveFilesState.FAILED, torrentHash, msg)
            }
        }

        /**
         * Local torrents are removed natively, with the monitor registered under the hash's
         * hashCode before the call and STARTED reported after it; remote torrents are passed to
         * remoteController.
         */
        private fun removeTorrentOnWorker(monitor: CoreServiceHandle.RemoveTorrentMonitor, service: CoreService) {
            var name: String? = null
            var infoHash: InfoHash = InfoHash.EMPTY
            var valid = false
            val db = TorrentDatabase.getInstance()
            if (db != null) {
                try {
                    val t = db.torrentTable.findById(monitor.torrentId)
                    if (t != null) {
                        infoHash = t.hash
                        name = t.path
                        if (!infoHash.isEmpty()) {
                            if (!t.isRemote()) {
                                val spec = t.savePath
                                val newFile = service.createTempTorrentFile(spec)
                                monitor.setTempFile(newFile)
                                service.getMoveCallbacks().put(infoHash.hashCode(), monitor)
                                t.logWarn("API.removeTorrent")
                                NativeBridge.removeTorrent(infoHash, monitor.removeFiles())
                                monitor.onStateChanged(
                                    CoreServiceHandle.RemoveTorrentMonitor.RemoveTorrentState.STARTED,
                                    infoHash, ""
                                )
                                valid = true
                            } else {
                                service.remoteController.removeTorrent(infoHash, monitor.removeFiles())
                            }
                        }
                    }
                } finally {
                    db.decRefCount()
                }
            }
            if (!valid) {
                var msg = ""
                if (msg.isEmpty() && name != null) {
                    msg = service.getString(R.string.text_remove_failed, name)
                }
                monitor.onStateChanged(
                    CoreServiceHandle.RemoveTorrentMonitor.RemoveTorrentState.FAILED,
                    infoHash, msg
                )
            }
        }

        /**
         * Called on the main thread through handler.post; it hands the entity to the executor, and
         * only its id is used there.
         */
        private fun queueTorrentTaskOnWorker(service: CoreService, resume: TorrentEntity) {
            service.executor.execute { applyPendingActionForTorrentOnWorker(service, resume) }
        }

        private fun applyPendingActionForTorrentOnWorker(service: CoreService, t: TorrentEntity) {
            service.applyPendingAction(t.id)
        }

        private fun addTorrentOnWorker(
            url: String, service: CoreService, isLink: Boolean,
            folder: String
        ) {
            if (!url.startsWith("http://") && !url.startsWith("https://")
                && !url.startsWith("magnet:?xt=urn:")
                && !url.endsWith(".torrent")
            ) {
                val error = service.getString(R.string.text_torrentAddFailed, url)
                CoreServiceHandle.notifyError(error)
                return
            }
            if (isLink) {
                service.remoteController.addTorrent(url)
            } else {
                val error: String?
                val normUrl = PathUtil.normalize(url)
                var normFolder = PathUtil.normalize(folder)
                // An empty folder falls back to the normalized url as the spec passed to the core.
                if (normFolder.isEmpty()) normFolder = normUrl
                val downloadDir = DownloadFolders.getDownloadsDir(service)
                var status: Int? = null
                val db = if (downloadDir != null) TorrentDatabase.getInstance() else null
                if (downloadDir != null && db != null) {
                    try {
                        val tx = DbTransaction2(db)
                        try {
                            val volume = Settings2.downloadFolderRemovableVolume.read(service)
                            val t = TorrentEntity(false, volume, normUrl, normFolder, false,
                                null)
                            val id = tx.insert(t)
                            // A failed insert yields -1; a non-zero native result removes the
                            // inserted entity again, and commit sits in finally so the transaction
                            // always ends.
                            status = if (id > 0) {
                                val resultCode = service.addTorrentEntry(t, normFolder,
                                    downloadDir.absolutePath)
                                if (resultCode != 0) {
                                    tx.remove(t)
                                }
                                resultCode
                            } else {
                                -1
                            }
                        } finally {
                            tx.commit()
                        }
                    } finally {
                        db.decRefCount()
                    }
                }
                // null means there was no download folder or no database; 0 is success; 19 gets
                // its own message; any other code, including -1, reports the normalized url.
                error = when (status) {
                    null -> service.getString(R.string.text_storage_unavailable)
                    0 -> null
                    19 -> service.getString(R.string.text_torrent_add_error)
                    else -> normUrl
                }
                if (error != null) {
                    service.logWarning("adding torrent failed")
                    val message = service.getString(R.string.text_torrentAddFailed, error)
                    CoreServiceHandle.notifyError(message)
                }
            }
        }

        private fun updateConnectivityStateOnWorker(service: CoreService) {
            val prefs = defaultPrefs(service)
            val port: Int = getPref(prefs, Settings2.PORT)
            val iface = "0.0.0.0:" + port + "s,[::]:" + port + "s,0.0.0.0:" + port + ",[::]:" + port
            service.logDebug("updateConnectivityState(): calling API.listenOn($iface)")
            NativeBridge.listenOn(iface)
            // The network policy is applied 2 seconds after the listen call, on the worker.
            service.handler.postDelayed({ service.runStatusTask() }, LISTEN_DELAY)
        }

        private fun setUploadLimitNative(rate: Int) {
            NativeBridge.setUploadLimit(rate)
        }

        private fun setTransferLimitNative(rate: Int) {
            NativeBridge.setTransferLimit(rate)
        }

        private fun setDownloadLimitNative(rate: Int) {
            NativeBridge.setDownloadLimit(rate)
        }

        private fun applyFilePriorities(hash: InfoHash, priorities: IntArray, keepOrder: Boolean) {
            // The caller's wanted flag arrives here as the final boolean argument.
            NativeBridge.updateFilePriorities(hash, priorities, keepOrder)
        }

        /**
         * Shutdown is considered only when no activity has started; quit runs only when
         * hasActiveDownloads finds nothing still downloading.
         */
        private fun checkAutoShutdownOnWorker(service: CoreService) {
            val app = service.application as BTApp
            val started = app.hasStartedActivities()
            if (!started) {
                if (service.hasActiveDownloads()) {
                    service.logDebug("checkForAutoShutdown: Torrent still in progress")
                } else {
                    service.logDebug("checkForAutoShutdown: Automatically shutting down core")
                    service.quit()
                }
            }
        }

        /**
         * Torrents are scanned only when transfers are allowed; the first unpaused torrent ends
         * the scan and keeps the locks, and with none found the locks are released.
         */
        private fun refreshWakeLocksOnWorker(service: CoreService) {
            var hasTorrent = false
            if (service.canTransfer()) {
                val torrents = NativeBridge.getTorrentCount()
                for (ix in 0 until torrents) {
                    val t = NativeBridge.getTorrent(ix, true)
                    if (t != null && !t.mPaused) {
                        hasTorrent = true
                        break
                    }
                }
            }
            service.updateWakeLocks(hasTorrent)
            // Removing the callback before posting keeps at most one pending check, even when this
            // runs both from the handler and from scheduleStatusUpdate.
            service.handler.removeCallbacks(service.periodicCheck)
            service.handler.postDelayed(service.periodicCheck, PERIODIC_CHECK_INTERVAL)
        }

        /**
         * Runs on the main thread: coreStarted must be set first, because notifyStatusChanged does
         * nothing until it is true; the periodic lock cycle starts last.
         */
        private fun onCoreStartedOnWorker(service: CoreService) {
            service.coreStarted = true
            service.notifyStatusChanged()
            CoreServiceHandle.notifyCoreStarted()
            service.scheduleStatusUpdate()
        }
    }
}
