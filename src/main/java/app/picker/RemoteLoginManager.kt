/*
 * Finds clients on the network, pairs with one by showing a PIN, and hands the resulting
 * credentials to loginCallback. SsdpDiscovery feeds each found client into ClientList, which
 * delivers lists to processClients on the UI thread. connectOrChoose then pairs directly or opens
 * a picker, and startPinPairing drives the PIN dialog, savePairedClient and performPinLogin.
 * ConnectionListener state changes stop discovery once connected, or restart it with connectivity
 * monitoring while no login is saved. Shared fields are guarded by locking on this, and a single
 * dialog field holds whichever dialog dismissDialog should close.
 */
package app.picker

import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import app.ads.request.Logger2
import app.ads.request.Taggable
import app.analytics.EventTracker
import app.base.AppResourceIds
import app.base.LayoutIds
import app.http2.Credentials
import app.login.DialogHandle
import app.login.LoginCallback
import app.pairing.SsdpClient as Client
import app.pairing.ClientList
import app.pairing.HttpStatusError
import app.pairing.PairedClient
import app.pairing.SsdpDiscovery
import app.util2.DialogActions
import app.util2.NetworkMonitor
import app.util2.NetworkState
import app.util2.buildDialog
import app.util2.getFormattedString
import app.util2.inflate2
import app.util2.put
import app.util2.remove
import app.util2.showMessageDialog
import com.brinodex.app.main.MainActivity
import java.net.SocketTimeoutException
import java.util.concurrent.TimeUnit
import remote.pin.PinPairingSession

class RemoteLoginManager(private val activity: MainActivity, private val loginCallback: (Credentials) -> Unit) : Taggable, ConnectionListener {
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Delayed tasks are posted on the main-looper handler, and each client list is passed to
     * processClients via runOnUiThread.
     */
    private val discovery = ClientList(10L, TimeUnit.SECONDS, { task, delay -> handler.postDelayed({ task() }, delay) }) { list -> activity.runOnUiThread { processClients(list) } }
    /**
     * Every client this discovery reports is registered into the ClientList above.
     */
    private val idleTimer = SsdpDiscovery(discovery::registerClient)
    private val connectivityReceiver = object : BroadcastReceiver() {
        // Guarded by the receiver's own lock, so repeated register or unregister calls after the
        // first do nothing.
        private var registered = false

        fun register() {
            synchronized(this) {
                if (!registered) {
                    val filter = IntentFilter()
                    filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION)
                    // Registered on the application context rather than the activity, and
                    // unregistered only through unregister.
                    activity.application.registerReceiver(this, filter)
                    registered = true
                }
            }
        }

        fun unregister() {
            synchronized(this) {
                if (registered) {
                    activity.application.unregisterReceiver(this)
                    registered = false
                }
            }
        }

        override fun onReceive(context: Context, intent: Intent) {
            // When the network is up, discovery is started if it is not already running; when it
            // is down, all pairing stops, which also unregisters this receiver.
            val state = NetworkMonitor.currentState(activity)
            if (state.isConnected) {
                scheduleTimeout(state)
            } else {
                stopPairing()
            }
        }
    }

    private var pairingSession: PinPairingSession? = null
    private var dialog: Dialog? = null
    /**
     * Starts as DISCONNECTED when a username is stored, otherwise LOGGED_OUT.
     */
    private var state: ConnectionState = if (activity.hasSavedLogin()) ConnectionState.DISCONNECTED else ConnectionState.LOGGED_OUT
    private var clients: List<Client> = emptyList()
    /**
     * Kept so processClients can push updated lists into an open picker.
     */
    private var clientChooser: ClientPickerDialog<Client>? = null

    @Synchronized
    fun connectOrChoose(showSettingsIfEmpty: Boolean): Boolean {
        if (clients.size == 1) {
            startPinPairing(clients[0])
            return true
        } else if (clients.isEmpty()) {
            if (showSettingsIfEmpty) {
                DialogActions.showSettingsDialog(activity)
            }
            return false
        } else {
            clientChooser = ClientPickerDialog(activity, clients, this::startPinPairing)
            return true
        }
    }

    @Synchronized
    fun startPinPairing(client: Client) {
        // The error callback logs the failure and maps its type to a toast or event;
        // RemoteAlreadyOnException switches to token login on the UI thread, and every error ends
        // by closing the current dialog.
        val session = PinPairingSession(client, activity.loadUuid()) { exception ->
            logError(exception)
            when (exception) {
                is PinPairingSession.OutdatedLanException -> {
                    EventTracker.reportEvent(activity, "remote_login", "lan_outdated")
                    // Shown for ten seconds, with the minimum pairing version formatted into the
                    // message.
                    activity.showToastLength(activity.getFormattedString(AppResourceIds.lanOutdated, activity.getString(AppResourceIds.pairingMinVersion)), TimeUnit.SECONDS.toMillis(10L).toInt())
                }
                is PinPairingSession.RemoteAlreadyOnException -> {
                    EventTracker.reportEvent(activity, "remote_login", "remote_already_on")
                    activity.runOnUiThread { loginWithToken(exception.token) }
                }
                is HttpStatusError -> activity.showToastRes(AppResourceIds.pairingHttpError)
                is SocketTimeoutException -> activity.showToastRes(AppResourceIds.pairingTimeout)
                else -> activity.showToastRes(AppResourceIds.pairingFailed)
            }
            dismissDialog()
        }
        EventTracker.reportEvent(activity, "remote_login", "pin_dialog")
        // The PIN number is left-padded to four digits, so 7 is shown as "0007"; once pairing
        // completes, savePairedClient runs on the UI thread.
        showPinCode(session.requestPin(5L, TimeUnit.MINUTES) { activity.runOnUiThread { savePairedClient(it) } }.toString().padStart(4, '0'))
        // Stored only after the dialog is shown; performPinLogin reads this field later.
        pairingSession = session
    }

    @Synchronized
    fun stopPairing() {
        idleTimer.stop()
        connectivityReceiver.unregister()
        pairingSession?.cancel()
    }

    @Synchronized
    override fun onStateChanged(state: ConnectionState, message: String?) {
        this.state = state
        activity.runOnUiThread { dismissDialog() }
        if (ConnectionState.CONNECTED == state) {
            idleTimer.stop()
            connectivityReceiver.unregister()
        } else if (!activity.hasSavedLogin()) {
            scheduleTimeout(NetworkMonitor.currentState(activity))
            connectivityReceiver.register()
        }
        activity.enqueueAction(state, message)
    }

    override fun onMessage(message: String?) {
        super.onMessage(message)
    }

    fun logInfo(message: String?) {
        Logger2.logDebug(this, message.toString())
    }

    fun logError(error: Throwable) {
        Logger2.logErrorThrowable(this, error)
    }

    fun clearSavedCredentials() {
        // Prefs are cleared outside the lock; dropping the session afterwards makes later
        // performPinLogin calls do nothing.
        activity.clearPrefs()
        synchronized(this) {
            pairingSession?.cancel()
            pairingSession = null
        }
    }

    override fun tag(): String {
        return Logger2.tagOf(this)
    }

    private fun processClients(list: List<Client>) {
        // The list is swapped under the lock so connectOrChoose and the picker see the same
        // clients.
        synchronized(this) {
            clients = list
            clientChooser?.clients = list
        }
        EventTracker.reportEvent(activity, "remote_login", "ssdp_client_found")
        for (client in clients) {
            logInfo(client.name)
        }
    }

    /**
     * Both the cancel button and any other cancel, such as back, clear saved credentials and the
     * pairing session.
     */
    private fun createPinDialog(@StringRes title: Int, contents: View): AlertDialog {
        val messageDialog = activity.buildDialog {
            setTitle(title)
            setView(contents)
            setNegativeButton(AppResourceIds.cancel) { dialog, _ -> dialog.cancel() }
            setOnCancelListener { clearSavedCredentials() }
        }
        return messageDialog
    }

    private fun dismissDialog() {
        synchronized(this) {
            dialog?.dismiss()
            dialog = null
        }
    }

    @Synchronized
    private fun savePairedClient(paired: PairedClient) {
        // The PIN dialog closes first, then the connecting dialog is shown while waiting for
        // login, and the client details are saved last.
        dismissDialog()
        performPinLogin(false)
        activity.saveClient(paired)
    }

    /**
     * Returns null and shows nothing when no session exists, for example after a cancel. setupFlag
     * is written before waiting; on success the credentials go to loginCallback.
     */
    private fun performPinLogin(deviceName: Boolean): PinPairingSession? {
        val session = pairingSession
        if (session != null) {
            showConnectingDialog()
            val edit = activity.getPrefs().edit()
            edit.put(setupFlag, true)
            edit.apply()
            session.waitForPin(deviceName) {
                loginCallback(it)
                EventTracker.reportEvent(activity, "remote_login", "pin_success")
            }
        }
        return session
    }

    private fun loginWithToken(token: String) {
        // Clears setupFlag, then asks the user to confirm the token; fallback retries PIN login
        // with true and explains why, and cancel clears everything.
        val edit = activity.getPrefs().edit()
        edit.remove(setupFlag)
        edit.apply()
        DialogActions.showConfirmDialog(activity, token, object : LoginCallback {
            override fun onLogin(username: String?, password: String?) {
                loginCallback(Credentials(username.toString(), password.toString()))
            }

            override fun onFallback() {
                performPinLogin(true)
                activity.showMessageDialog(AppResourceIds.remoteFallbackTitle, activity.getFormattedString(AppResourceIds.remoteFallbackMessage)).show()
            }

            override fun onCancel() {
                clearSavedCredentials()
            }
        })
    }

    private fun showPinCode(pinString: String) {
        // The message dialog is shown and hidden through the input dialog's handle; the input
        // dialog is stored so dismissDialog closes it.
        val auth = activity.showMessageDialog(AppResourceIds.pinPairingTitle, activity.getFormattedString(AppResourceIds.pinPairingMessage))
        dialog = DialogActions.showInputDialog(activity, pinString, object : DialogHandle {
            override fun showDialogHandle() {
                auth.show()
            }

            override fun dismissDialogHandle() {
                auth.dismiss()
            }
        })
    }

    private fun showConnectingDialog() {
        val inflate = activity.inflate2(LayoutIds.connectingProgress)
        val customLoginDialog = createPinDialog(AppResourceIds.remoteConnecting, inflate)
        customLoginDialog.show()
        // Stored so the next dismissDialog, from an error, a state change or pairing, closes it.
        dialog = customLoginDialog
    }

    private fun scheduleTimeout(state: NetworkState) {
        // Starts only when the network is up and discovery is not already running, so repeated
        // connectivity broadcasts do not restart it.
        synchronized(this) {
            if (state.isConnected && !idleTimer.isStarted()) {
                idleTimer.start(30L, TimeUnit.SECONDS)
            }
        }
    }
}
