/*
 * Keeps remote login data in the private "remote" SharedPreferences: credentials, paired client
 * details, a setup flag and a generated uuid. clearPrefs removes every entry except the uuid, so
 * the same uuid is reused after logging out. A login counts as saved when a username is present,
 * whether or not a password is. All writes go through apply.
 */
@file:JvmName("RemotePreferences")

package app.picker

import android.content.Context
import android.content.SharedPreferences
import app.http2.Credentials
import app.pairing.PairedClient
import app.util2.BooleanPref
import app.util2.StringPref
import app.util2.contains
import app.util2.get
import app.util2.getOrPut
import app.util2.put
import app.util2.remove
import remote.pin.PinPairingSession

private val usernameKey = StringPref("username")
private val passwordKey = StringPref("password")
private val uuidKey = StringPref("uuid")
private val deviceIdKey = StringPref("deviceid")
private val nameKey = StringPref("name")
private val certKey = StringPref("cert")
private val keyKey = StringPref("key")
val setupFlag: BooleanPref = BooleanPref("setupremote")
/**
 * Used only when no uuid is stored yet.
 */
private val UUID_SUPPLIER: () -> String = { PinPairingSession.generateUuid() }

fun Context.clearPrefs() {
    val edit = getPrefs().edit()
    edit.remove(usernameKey)
    edit.remove(passwordKey)
    edit.remove(deviceIdKey)
    edit.remove(nameKey)
    edit.remove(certKey)
    edit.remove(keyKey)
    edit.remove(setupFlag)
    edit.apply()
}

fun Context.getPrefs(): SharedPreferences {
    return getSharedPreferences("remote", Context.MODE_PRIVATE)
}

fun Context.hasSavedLogin(): Boolean {
    return usernameKey in getPrefs()
}

fun Context.loadCredentials(): Credentials? {
    val prefs = getPrefs()
    // Null unless both username and password are stored.
    return prefs[usernameKey]?.let {
        prefs[passwordKey]?.let { it1 ->
            Credentials(it, it1)
        }
    }
}

fun Context.loadDeviceName(): String {
    val sharedPreferences = getPrefs()
    // Falls back to the username, then to an empty string, when no paired client name is saved.
    return sharedPreferences[nameKey] ?: sharedPreferences[usernameKey] ?: ""
}

fun Context.loadUuid(): String {
    // The first call generates and stores a uuid; later calls return the stored one.
    return getPrefs().getOrPut(uuidKey, UUID_SUPPLIER)!!
}

fun Context.saveClient(client: PairedClient) {
    val edit = getPrefs().edit()
    edit.put(deviceIdKey, client.ssdpClient.uuid)
    edit.put(nameKey, client.ssdpClient.name)
    edit.put(certKey, client.pairingKey)
    edit.put(keyKey, client.fingerprint)
    edit.apply()
}

fun Context.saveCredentials(credentials: Credentials) {
    val edit = getPrefs().edit()
    edit.put(usernameKey, credentials.username)
    edit.put(passwordKey, credentials.password)
    edit.apply()
}
