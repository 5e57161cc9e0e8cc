/*
 * Copies a content URI into the cache as a .torrent file, runs tasks on a background pool, hops to
 * the main thread, and maps torrent state to a status string. runInBackground holds its target
 * only weakly, and runIfAlive later reads it back and runs on the main thread while it is still
 * reachable.
 */
@file:JvmName("ContentUriUtils")

package app.util2

import android.content.Context
import android.os.Looper
import android.net.Uri
import android.provider.OpenableColumns
import androidx.annotation.StringRes
import com.brinodex.app.R
import app.ads.request.Logger2
import app.media2.CursorReader
import app.media2.TorrentEntity
import java.lang.ref.WeakReference
import java.util.concurrent.Future

private object DefaultErrorPrinter : Function1<Throwable, Unit> {
    override fun invoke(throwable: Throwable) {
        throwable.printStackTrace()
    }
}

private val defaultErrorHandler: Function1<Throwable, Unit> = DefaultErrorPrinter

fun cacheFileFromContentUri(context: Context, uri: Uri): String? {
    context.contentResolver?.let { resolver ->
        val fileName = resolver.queryCursor(uri) { cursor ->
            val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            val name = if (nameIndex >= 0 && CursorReader.moveToFirst(cursor)) cursor.getString(nameIndex) else null
            if (name != null) {
                if (!name.endsWith(".torrent", false)) "$name.torrent" else name
            } else {
                "$uri.torrent"
            }
        } ?: return null

        // Keep only the last segment of the name so it is a plain file name
        val sanitized = fileName.substringAfterLast(':').substringAfterLast('/')
        try {
            val cacheFile = context.cacheDir.resolve(sanitized)
            val cachePath = cacheFile.absolutePath
            resolver.openInputStream(uri)?.use { input ->
                input.copyStreamToFile(cachePath)
            }
            return cachePath
        } catch (e: Exception) {
            Logger2.printErrorThrowable("cacheFileFromContentUri()", e)
        }
    }
    return null
}

/**
 * The target is held only through a WeakReference, so a pending task does not keep it alive; any
 * throwable goes to onError, and a null onError drops it.
 */
fun <T> runInBackground(target: T, onError: Function1<Throwable, Unit>? = defaultErrorHandler, task: (WeakHolder<T>) -> Unit): Future<Unit> {
    val holder = WeakHolder(WeakReference(target))
    return TaskRunner.submit {
        runCatching { task(holder) }.onFailure { throwable -> onError?.invoke(throwable) }
    }
}

/** Runs task on the background pool. */
fun doAsync(task: () -> Unit): Future<Unit> = TaskRunner.submit(task)

fun Context.runOnUiThread(f: (Context) -> Unit) {
    if (Looper.getMainLooper() == Looper.myLooper()) {
        f(this)
    } else {
        MainHandler.getHandler().post { f(this) }
    }
}

/**
 * Returns false without running f once the target is collected; a posted f holds the target
 * strongly until it runs.
 */
fun <T> WeakHolder<T>.runIfAlive(f: (T) -> Unit): Boolean {
    val target = weakRef.get() ?: return false
    if (Looper.getMainLooper() == Looper.myLooper()) {
        f(target)
    } else {
        MainHandler.getHandler().post { f(target) }
    }
    return true
}

@StringRes
fun getEntityTitleRes(entity: TorrentEntity): Int {
    // Checks run in order, so finished wins over other flags; queued counts as downloading and
    // anything unmatched as paused.
    return when {
        entity.isFinished() -> R.string.status_finished
        entity.isDownloading() || entity.isQueued() -> R.string.status_downloading
        entity.isSeeding() -> R.string.status_seeding
        entity.isStalled() -> R.string.status_stalled
        entity.isChecking() -> R.string.status_checking
        else -> R.string.status_paused
    }
}
