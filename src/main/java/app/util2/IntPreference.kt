/*
 * Int-backed Pref that writes with putInt and reads with getInt under key, yielding defaultValue
 * when the key is absent; persist passes itself to increment on the default preferences.
 */
package app.util2

import android.content.Context
import android.content.SharedPreferences

open class IntPreference @JvmOverloads constructor(key: String, protected val defaultValue: Int = 0) : Pref<Int>(key) {
    override fun writeValue(editor: SharedPreferences.Editor, value: Int) {
        editor.putInt(key, value)
    }

    override fun readValue(pref: SharedPreferences): Int {
        return pref.getInt(key, defaultValue)
    }

    fun persist(context: Context) {
        increment(context.defaultPrefs(), this)
    }
}
