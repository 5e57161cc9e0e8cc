/*
 * Boolean preference bound to one key; it reads with the given default, which is false unless
 * specified, and writes through a caller-supplied editor.
 */
package app.util2

import android.content.SharedPreferences

open class BooleanPref @JvmOverloads constructor(key: String, private val defaultValue: Boolean = false): Pref<Boolean>(key) {

    override fun readValue(pref: SharedPreferences): Boolean {
        return pref.getBoolean(key, defaultValue)
    }

    override fun writeValue(editor: SharedPreferences.Editor, value: Boolean) {
        editor.putBoolean(key, value)
    }
}
