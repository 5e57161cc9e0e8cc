/*
 * Wraps one private SharedPreferences file in typed get, put and remove calls, and hands out one
 * shared instance per store name. getInstance passes the key to the companion's factory, which
 * adds a fixed prefix and caches instances in a map guarded by a lock, so callers asking with the
 * same key get the same object. The preferences file is opened only when prefs is first read.
 */
package com.inmobi.media

import android.content.Context
import android.content.SharedPreferences

import java.util.HashMap

class KeyValueStore(context: Context, storeName: String) {
    /**
     * Opened on the first read of prefs, not when the store is constructed.
     */
    private val lazyPrefs by lazy {
        context.getSharedPreferences(storeName, Context.MODE_PRIVATE)
    }

    companion object PrefsLoader {
        @JvmField
        val factory = KeyValueStoreFactory()

        /**
         * Keyed by the full prefixed name, and read or written only while holding lock.
         */
        private val instances = HashMap<String, KeyValueStore>()
        private val lock = Any()

        @JvmStatic
        fun getInstance(context: Context, fileKey: String): KeyValueStore = factory.getOrCreate(context, fileKey)
    }

    fun getInt2(key: String, defaultValue: Int): Int = prefs.getInt(key, defaultValue)

    fun getLong2(key: String, defaultValue: Long): Long = prefs.getLong(key, defaultValue)

    fun getString2(key: String, defaultValue: String?): String? = prefs.getString(key, defaultValue)

    /**
     * Returns true only when the key was present, and false with no write otherwise; apply()
     * commits to disk asynchronously.
     */
    fun remove(key: String): Boolean {
        if (prefs.contains(key)) {
            val editor = prefs.edit()
            editor.remove(key)
            editor.apply()
            return true
        }
        return false
    }

    fun getBoolean2(key: String, defaultValue: Boolean): Boolean = prefs.getBoolean(key, defaultValue)

    fun putInt(key: String, value: Int) {
        val editor = prefs.edit()
        editor.putInt(key, value)
        editor.apply()
    }

    fun putLong(key: String, value: Long) {
        val editor = prefs.edit()
        editor.putLong(key, value)
        editor.apply()
    }

    fun putString(key: String, value: String?) {
        val editor = prefs.edit()
        editor.putString(key, value)
        editor.apply()
    }

    fun putBoolean(key: String, value: Boolean) {
        val editor = prefs.edit()
        editor.putBoolean(key, value)
        editor.apply()
    }

    val prefs: SharedPreferences
        get() = lazyPrefs

    class KeyValueStoreFactory {
        fun getOrCreate(context: Context, fileKey: String): KeyValueStore {
            val name = buildStoreName(fileKey)

            // The map is checked once and then again inside a second lock, so two threads that
            // both miss the first check still share one new instance.
            var instance = synchronized(lock) { instances[name] }
            if (instance == null) {
                synchronized(lock) {
                    instance = instances[name]
                    if (instance == null) {
                        instance = KeyValueStore(context, name)
                        instances[name] = instance!!
                    }
                }
            }
            return instance!!
        }

        fun buildStoreName(fileKey: String): String {
            // For fileKey "ads", this gives "com.im.keyValueStore.ads".
            return "com.im.keyValueStore.$fileKey"
        }
    }
}
