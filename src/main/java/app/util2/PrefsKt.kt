/*
 * SharedPreferences and Editor extensions that read, write, check and remove Pref values by key,
 * plus an increment for int prefs and a getOrPut that stores a default. Each plain function wraps
 * the matching extension. The JvmName annotations are needed because an extension and a plain
 * function with the same parameters would otherwise compile to clashing JVM signatures.
 */
package app.util2

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import androidx.preference.PreferenceManager

fun Context.defaultPrefs(): SharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)

// The prefs helpers under the names callers use, as extensions and as plain functions.
@JvmName("defaultPrefsOf")
fun defaultPrefs(context: Context): SharedPreferences = context.defaultPrefs()

fun <T> SharedPreferences.getPref(pref: Pref<T>): T = get(pref)

@JvmName("getPrefOf")
fun <T> getPref(prefs: SharedPreferences, pref: Pref<T>): T = prefs.get(pref)

fun SharedPreferences.containsPref(pref: Pref<*>): Boolean = contains(pref.key)

@JvmName("containsPrefOf")
fun containsPref(prefs: SharedPreferences, pref: Pref<*>): Boolean = prefs.contains(pref.key)

fun <T> SharedPreferences.Editor.putPref(pref: Pref<T>, value: T) = put(pref, value)

fun SharedPreferences.Editor.removePref(pref: Pref<*>) = remove(pref)

@JvmName("incrementOf")
fun increment(prefs: SharedPreferences, pref: IntPreference) = prefs.increment(pref)

/**
 * Evaluated on each access, so every read returns the current time.
 */
val currentTimeMillis: Long get() {
    return System.currentTimeMillis()
}

inline operator fun <T> SharedPreferences.contains(pref: Pref<T>): Boolean {
    return contains(pref.key)
}

/**
 * Delegates to the pref's own readValue, so the default for a missing key comes from the Pref
 * subclass.
 */
operator fun <T> SharedPreferences.get(pref: Pref<T>): T {
    return pref.readValue(this)
}

/**
 * Example: a StringPref that was never written reads null, so default() runs and its result is
 * saved and returned; a BooleanPref never reads null and never runs the block.
 */
inline fun <T> SharedPreferences.getOrPut(pref: Pref<T>, default: () -> T): T {
    var current = this.get(pref)
    if (current == null) {
        current = default()
        edit {
            put(pref, current)
        }
    }
    return current
}

inline fun SharedPreferences.Editor.remove(pref: Pref<*>) {
    remove(pref.key)
}

fun <T> SharedPreferences.Editor.put(pref: Pref<T>, value: T) {
    pref.writeValue(this, value)
}

/**
 * The current value is read from the prefs before the edit and written back one higher, so 4
 * becomes 5.
 */
inline fun SharedPreferences.increment(pref: IntPreference) {
    edit {
        put(pref, this@increment[pref] + 1)
    }
}
