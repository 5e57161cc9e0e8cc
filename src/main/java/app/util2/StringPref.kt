/*
 * String preference whose missing key reads as null; writing null through putString removes the
 * key.
 */
package app.util2

import android.content.SharedPreferences

class StringPref(key: String): Pref<String?>(key) {

    override fun readValue(pref: SharedPreferences): String? {
        return pref.getString(key, null)
    }

    override fun writeValue(editor: SharedPreferences.Editor, value: String?) {
        editor.putString(key, value)
    }
}
