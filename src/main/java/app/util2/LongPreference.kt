/*
 * Long-backed Pref, written with putLong and read with getLong under key, returning defaultValue
 * when nothing is stored.
 */
package app.util2

import android.content.SharedPreferences

open class LongPreference @JvmOverloads constructor(key: String, private val defaultValue: Long = 0L) : Pref<Long>(key) {
    override fun writeValue(editor: SharedPreferences.Editor, value: Long) {
        editor.putLong(key, value)
    }

    override fun readValue(pref: SharedPreferences): Long {
        return pref.getLong(key, defaultValue)
    }
}
