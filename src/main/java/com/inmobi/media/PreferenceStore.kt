package com.inmobi.media

import android.content.Context
import androidx.annotation.WorkerThread

class PreferenceStore(context: Context, sharePrefFile: String) {
    private val prefs: KeyValueStore = KeyValueStore.PrefsLoader.getInstance(context, sharePrefFile)

    fun putString(key: String, value: String) {
        prefs.putString(key, value)
    }

    fun putBoolean(key: String, value: Boolean) {
        prefs.putBoolean(key, value)
    }

    fun setLastTimestamp(timestamp: Long) {
        // Same key that getLastTimestamp reads.
        prefs.putLong("last_ts", timestamp)
    }


    //Must be called on background thread
    @WorkerThread
    fun containsKey(key: String): Boolean {
        return prefs.prefs.contains(key)
    }

    //Must be called on background thread
    @WorkerThread
    fun isKeyPresent(key: String): Boolean {
        // This checks whether an entry for key is stored, without changing it.
        return prefs.prefs.contains(key)
    }

    //Must be called on background thread
    @WorkerThread
    fun getString(key: String): String? {
        return prefs.getString2(key, null)
    }


    /**
     * Clears all key and values stored in the shared preference
     */
    @WorkerThread
    fun clear() {
        val editor = prefs.prefs.edit()
        // apply() clears the in-memory values at once and writes to disk asynchronously.
        editor.clear().apply()
    }



    /**
     * Returns the stored last timestamp.
     * @return Last timestamp in epoch seconds, 0 if none is stored
     */
    @WorkerThread
    fun getLastTimestamp(): Long{
        return prefs.getLong2("last_ts", 0)
    }


    /**
     * Stores the value and records the current time as the last timestamp.
     * @param key The Key for which the value to be stored
     * @param value The value to be stored
     */
    fun putStringAndTouch(key: String, value: String){
        putString(key,value)
        // Stored in seconds. For example, 5999 ms becomes 5 s, because integer division truncates.
        setLastTimestamp(System.currentTimeMillis() / 1000)
    }
}
