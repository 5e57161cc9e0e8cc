package app.picker

import android.content.Context
import android.content.SharedPreferences
import app.http2.Credentials
import app.pairing.PairedClient
import app.util2.BooleanPref
import app.util2.StringPref
import app.util2.containsPref
import app.util2.getOrPut
import app.util2.getPref
import app.util2.putPref
import app.util2.removePref
import remote.pin.PinPairingSession

private val usernameKey = StringPref("username")
private val passwordKey = StringPref("password")
private val uuidKey = StringPref("uuid")
private val deviceIdKey = StringPref("deviceid")
private val nameKey = StringPref("name")
private val certKey = StringPref("cert")
private val keyKey = StringPref("key")
/**
 * Set during PIN login, removed on token login and by clearPrefs.
 */
val setupFlag: BooleanPref = BooleanPref("setupremote")
private val UUID_SUPPLIER: () -> String = { PinPairingSession.generateUuid() }

/**
 * The uuid is kept, so this device keeps its identity across logouts.
 */
fun Context.clearPrefs() {
    val edit = getPrefs().edit()
    edit.removePref(usernameKey)
    edit.removePref(passwordKey)
    edit.removePref(deviceIdKey)
    edit.removePref(nameKey)
    edit.removePref(certKey)
    edit.removePref(keyKey)
    edit.removePref(setupFlag)
    edit.apply()
}

fun Context.getPrefs(): SharedPreferences {
    return getSharedPreferences("remote", Context.MODE_PRIVATE)
}

/**
 * Only the username is checked; a stored password is not required.
 */
fun Context.hasSavedLogin(): Boolean {
    return getPrefs().containsPref(usernameKey)
}

/**
 * Returns null unless both username and password are stored.
 */
fun Context.loadCredentials(): Credentials? {
    val prefs = getPrefs()
    return prefs.getPref(usernameKey)?.let {
        prefs.getPref(passwordKey)?.let { it1 ->
            Credentials(it, it1)
        }
    }
}

fun Context.loadDeviceName(): String {
    val sharedPreferences = getPrefs()
    // Falls back to the username, then to an empty string.
    return sharedPreferences.getPref(nameKey) ?: sharedPreferences.getPref(usernameKey) ?: ""
}

fun Context.loadUuid(): String {
    // Generated on first use and stored, so later calls return the same value.
    return getPrefs().getOrPut(uuidKey, UUID_SUPPLIER)
}

fun Context.saveClient(client: PairedClient) {
    val edit = getPrefs().edit()
    edit.putPref(deviceIdKey, client.client.uuid)
    edit.putPref(nameKey, client.client.name)
    edit.putPref(certKey, client.pairingKey)
    edit.putPref(keyKey, client.fingerprint)
    edit.apply()
}

fun Context.saveCredentials(credentials: Credentials) {
    val edit = getPrefs().edit()
    edit.putPref(usernameKey, credentials.username)
    edit.putPref(passwordKey, credentials.password)
    edit.apply()
}
