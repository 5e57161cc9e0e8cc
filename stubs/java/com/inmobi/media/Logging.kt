// Stand-ins for internal classes of the InMobi ads SDK's vitals logging (not served by any registry; names
// as the app's code uses them): log entries are buffered and written to the Android log on flush.
package com.inmobi.media

import android.content.Context
import android.util.Log
import java.io.File
import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONArray
import org.json.JSONObject

class LogSettings(val level: LogLevel, val flushLimit: Int)

class ConsoleLogger

object ErrorUtils {
    object ThrowableFormatter {
        @JvmStatic
        fun format(error: Throwable): String = Log.getStackTraceString(error)
    }
}

class ComponentHelper(
    context: Context, val samplingRate: Double, logLevel: LogLevel, val flushInterval: Long,
    maxBufferSize: Int, val debugEnabled: Boolean
) {
    class LevelState(var level: LogLevel)

    class Settings(var flushLimit: Int) {
        internal val pending = ArrayList<String>()

        fun hasPending(): Boolean = pending.isNotEmpty()
    }

    val closed = AtomicBoolean(false)
    val levelState = LevelState(logLevel)
    val settings = Settings(maxBufferSize)
    var enabled = true
    val attributes = ConcurrentHashMap<String, String>()
    val fileName: String = File(context.cacheDir, "vitals").path

    @Synchronized
    fun log(level: LogLevel, tag: String, message: String) {
        if (!enabled || closed.get() || level < levelState.level) return
        settings.pending.add("$level $tag: $message")
        if (settings.pending.size >= settings.flushLimit) flush()
    }

    @Synchronized
    fun flush() {
        settings.pending.forEach { Log.d("InMobi", it) }
        settings.pending.clear()
    }

    fun release() {
        flush()
        closed.set(true)
    }
}

object LogRegistry {
    @JvmField
    val runningLoggers: MutableList<WeakReference<ComponentHelper>> = CopyOnWriteArrayList()

    @JvmField
    val registry = Registry()

    class Registry {
        fun register(logger: ComponentHelper) {
            runningLoggers.add(WeakReference(logger))
        }

        fun unregister(logger: ComponentHelper?) {
            runningLoggers.removeAll { it.get() == null || it.get() === logger }
        }
    }
}

class VitalsReporter

internal class VitalsLog(val vitals: JSONObject, val logs: JSONArray, val fileInfo: CachedFileInfo)
