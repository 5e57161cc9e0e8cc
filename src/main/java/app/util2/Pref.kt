/*
 * Base for typed preferences stored under one key in the default SharedPreferences. Subclasses say
 * how a value is read from the prefs and written to an editor. This class routes read, write,
 * isSet and clear through those hooks, and get, getValue, set and setValue are plain aliases for
 * read and write.
 */
package app.util2

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit

sealed class Pref<T>(val key: String) {

    abstract fun readValue(pref: SharedPreferences): T

    open fun read(context: Context): T {
        return readValue(context.defaultPrefs())
    }

    fun isSet(context: Context): Boolean {
        return context.defaultPrefs().contains(key)
    }

    fun clear(context: Context) {
        context.defaultPrefs().edit {
            remove(key)
        }
    }

    abstract fun writeValue(editor: SharedPreferences.Editor, value: T)

    // The other names callers use for read and write.
    fun get(context: Context): T = read(context)

    fun getValue(context: Context): T = read(context)

    fun set(context: Context, value: T) = write(context, value)

    fun setValue(context: Context, value: T) = write(context, value)

    /**
     * Writes to the given prefs rather than the default ones, bypassing any override of write.
     */
    fun set(prefs: SharedPreferences, value: T) = prefs.edit { writeValue(this, value) }

    /**
     * The edit block applies the change asynchronously, but later reads through the same prefs
     * already see the new value.
     */
    open fun write(context: Context, value: T) {
        context.defaultPrefs().edit {
            writeValue(this, value)
        }
    }

}
