/*
 * Runs a background worker that reports installation statistics to a server with an HTTP GET
 * request. start builds the thread and starts it, and the inherited loop then calls doWork. doWork
 * waits, sends through sendStats and picks the next wait from the result. The context is held only
 * weakly, so the loop ends once it is gone. shutdown waits briefly for the thread and logs whether
 * it stopped.
 */
package com.brinodex.app.service

import android.content.Context
import android.os.Build
import app.ads.request.Logger2
import app.ads.request.Taggable
import app.ads.request.WakeableWorkerThread
import app.base.AppResourceIds
import app.base.BaseApplication
import app.util2.AppInfoHolder
import app.util2.Settings2
import app.util2.defaultPrefs
import app.util2.getPref
import app.util2.isLargeScreen
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import java.lang.ref.WeakReference
import java.util.concurrent.TimeUnit

internal class StatsThread private constructor(context: Context) : WakeableWorkerThread(StatsThread::class.java.simpleName), Taggable {

    /**
     * Read once at construction; the application context must be a BaseApplication or the cast
     * throws here.
     */
    private val computerId = context.applicationContext.let { (it as BaseApplication).installationId }
    /**
     * Held weakly so the thread does not keep the context alive; doWork stops when it is cleared.
     */
    private val contextRef: WeakReference<Context> = WeakReference(context)
    private val client = OkHttpClient()

    companion object {
        private val ONE_DAY_MILLIS = TimeUnit.DAYS.toMillis(1)
        private val ONE_MINUTE_MILLIS = TimeUnit.MINUTES.toMillis(1)
        private val TEN_SECONDS_MILLIS = TimeUnit.SECONDS.toMillis(10)

        // The only way to create one, since the constructor is private; the returned thread is
        // already running.
        fun start(context: Context): StatsThread {
            val thread = StatsThread(context)
            thread.start()
            return thread
        }
    }

    /**
     * Returns true only for a successful response; a failure status or any exception gives false,
     * which doWork turns into a one-minute retry.
     */
    private fun sendStats(context: Context): Boolean {

        val preferences = context.defaultPrefs()

        // Milliseconds since the stored BORN_ON time, truncated to whole seconds, e.g. a
        // difference of 90,500 ms is sent as 90.
        val secondsInstalled = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - preferences.getPref(Settings2.BORN_ON).toLong())

        // The "update.url" setting points runs and tests at another server, e.g. http://127.0.0.1:8080.
        val urlBuilder = (System.getProperty("update.url") ?: "https://update.app.example").toHttpUrl().newBuilder()
                .addPathSegments("checkupdate.php")
                .addQueryParameter("h", computerId)
                .addQueryParameter("cl", context.getString(AppResourceIds.clientName))
                .addQueryParameter("v", AppInfoHolder.getBuildNumber().toString())
                .addQueryParameter("osv", Build.VERSION.RELEASE)
                .addQueryParameter("prodv", AppInfoHolder.getDeviceId())
                .addQueryParameter("device", if (context.isLargeScreen()) "tablet" else "phone")
                .addQueryParameter("ssb", secondsInstalled.toString())
                .addQueryParameter("fg", preferences.getPref(Settings2.TOTAL_FOREGROUND_TIME).toLong().toString())
                .addQueryParameter("sc", preferences.getPref(Settings2.TOTAL_SEARCHES_STARTED).toString())
        val url = urlBuilder.build()

        val request = Request.Builder().url(url).get().build()
        try {
            // use closes the response on every path, including the early return on success.
            client.newCall(request).execute().use { response ->
                if (response.isSuccessful) {
                    logInfo("sent stats")
                    return true
                }
                logWarning("couldn't send stats, failure code $response")
            }
        } catch (e: Exception) {
            // Errors are logged and swallowed so the send loop keeps going.
            e.log()
        }

        return false
    }

    override fun tag(): String = Logger2.tagOf(this)

    private fun logDebug(message: String) = Logger2.logDebug(this, message)

    private fun logInfo(message: String) = Logger2.logInfo(this, message)

    private fun logWarning(message: String) = Logger2.logWarn(this, message)

    private fun Throwable.log() = Logger2.logErrorThrowable(this@StatsThread, this)

    override fun shutdown() {
        shutdownAndJoin(TimeUnit.SECONDS.toMillis(2))
        // isAlive tells whether the thread ended within the two-second wait.
        if (isAlive) {
            logDebug("C4U is still active")
        } else {
            logInfo("C4U has quit")
        }
    }

    // Sends stats once a day, retrying after a minute on failure, as long as the context is alive.
    override fun doWork() {
        // The first send happens after ten seconds, not at once.
        var sleepMillis = TEN_SECONDS_MILLIS
        while (waitWhileRunning(sleepMillis)) {
            val context = contextRef.get() ?: break
            // e.g. a success waits a day before the next send, a failure one minute.
            sleepMillis = if (sendStats(context)) ONE_DAY_MILLIS else ONE_MINUTE_MILLIS
        }
        logInfo("C4U thread ended")
    }
}
