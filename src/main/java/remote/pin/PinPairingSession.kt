package remote.pin

import android.os.Build
import app.http2.Credentials
import app.http2.nextPassword
import app.pairing.PairedClient
import app.pairing.PairingRequest
import app.pairing.PairingSession
import app.pairing.SsdpClient
import java.io.IOException
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.TimeUnit
import org.json.JSONException
import org.json.JSONObject

/**
 * Pairs this device with a desktop client found on the LAN: a PIN is shown here and typed on the
 * desktop, which answers with a pairing key. Over the paired connection the desktop is then given
 * remote (relay) credentials, which are handed on for the relay login.
 */
class PinPairingSession(
    private val client: SsdpClient,
    private val deviceId: String,
    private val errorCallback: (Exception) -> Unit
) {
    /** The desktop client is older than [MIN_VERSION] and can not be set up from here. */
    class OutdatedLanException(version: String) : IOException("desktop client $version is older than $MIN_VERSION")

    /** Remote access is already set up on the desktop client for the user [token]. */
    class RemoteAlreadyOnException(val token: String) : IOException("remote access already on for $token")

    private val random = SecureRandom()
    private var session: PairingSession? = null
    private var request: PairingRequest? = null
    private var paired: PairedClient? = null
    private var onPaired: (() -> Unit)? = null

    /** Starts pairing and returns the PIN (0 to 9999) the user types on the desktop client. */
    fun requestPin(timeout: Long, unit: TimeUnit, callback: (PairedClient) -> Unit): Int {
        val pin = random.nextInt(10000)
        val session = PairingSession(client, Build.MODEL, deviceId, timeout, unit, errorCallback)
        this.session = session
        session.requestPairing(pin) { pairedClient ->
            val next = synchronized(this) {
                paired = pairedClient
                onPaired.also { onPaired = null }
            }
            callback(pairedClient)
            next?.invoke()
        }
        return pin
    }

    /**
     * Once paired, sets up remote access on the desktop client with a new user and password and
     * passes them to [callback]. When remote access is already on, fails with
     * [RemoteAlreadyOnException] unless [replaceExisting] is set.
     */
    fun waitForPin(replaceExisting: Boolean, callback: (Credentials) -> Unit) {
        val pairedClient = synchronized(this) {
            paired ?: return run { onPaired = { waitForPin(replaceExisting, callback) } }
        }
        val request = PairingRequest(pairedClient, deviceId, errorCallback)
        this.request = request
        request.getVersion { body ->
            parse(body) { version ->
                val current = version.getString("version")
                if (compareVersions(current, MIN_VERSION) < 0) {
                    errorCallback(OutdatedLanException(current))
                    return@parse
                }
                request.getSettings { settings ->
                    parse(settings) { json ->
                        val values = json.getJSONObject("settings")
                        val user = values.optString("webui.uconnect_username")
                        if (!replaceExisting && values.optString("webui.uconnect_enable") == "1" && user.isNotEmpty()) {
                            errorCallback(RemoteAlreadyOnException(user))
                        } else {
                            val credentials = Credentials(deviceId, random.nextPassword(PASSWORD_LENGTH))
                            request.setRemoteCredentials(credentials) { callback(credentials) }
                        }
                    }
                }
            }
        }
    }

    fun cancel() {
        session?.cancelPairing()
        request?.cancel()
    }

    private fun parse(body: String, onJson: (JSONObject) -> Unit) {
        val json = try {
            JSONObject(body)
        } catch (e: JSONException) {
            errorCallback(IOException("bad reply from desktop client", e))
            return
        }
        try {
            onJson(json)
        } catch (e: JSONException) {
            errorCallback(IOException("bad reply from desktop client", e))
        }
    }

    companion object {
        /** Oldest desktop client version that can be set up for remote access by PIN (as R.string.pairingMinVersion). */
        const val MIN_VERSION = "7.10"
        private const val PASSWORD_LENGTH = 16

        fun generateUuid(): String = UUID.randomUUID().toString()

        /** Compares dotted version numbers part by part; missing parts count as 0. */
        fun compareVersions(a: String, b: String): Int {
            val left = a.split('.').map { it.toIntOrNull() ?: 0 }
            val right = b.split('.').map { it.toIntOrNull() ?: 0 }
            for (i in 0 until maxOf(left.size, right.size)) {
                val diff = left.getOrElse(i) { 0 } - right.getOrElse(i) { 0 }
                if (diff != 0) return diff
            }
            return 0
        }
    }
}
