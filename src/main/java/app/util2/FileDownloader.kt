/*
 * Resolves a URL to a local file path for subclasses. An empty URL is ignored. A remote URL
 * reports its file name through onRemoteName and is downloaded asynchronously into the torrent
 * directory, ending in onLocalPath with either the saved path or null. A local URL goes straight
 * to onLocalPath, with the "file:/" prefix removed when PathUtil treats it as a file URI.
 * Subclasses must override both callbacks, because the base versions throw.
 */
package app.util2

import app.ads.request.Logger2
import app.ads.request.PathUtil
import app.ads.request.Taggable
import java.io.File
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

open class FileDownloader(torrentDir: File) : Taggable {

    private val dirPath: String = torrentDir.absolutePath

    fun handleUrl(url: String) {
        if (url.isEmpty()) {
            return
        }

        if (PathUtil.isRemote(url)) {
            val name = PathUtil.pathOf(url).substringAfterLast('/')

            onRemoteName(name.substringBeforeLast('?'))

            // Spaces are removed only from the saved file name; the name passed to onRemoteName
            // keeps them and loses everything after the last '?'.
            downloadFile(url, dirPath + '/' + name.replace(" ", ""))
        } else {
            onLocalPath(if (PathUtil.isFileUri(url)) {
                url.replaceFirst("file:/", "")
            } else {
                url
            })
        }
    }

    protected open fun onRemoteName(name: String) {
        throw NullPointerException()
    }

    protected open fun onLocalPath(path: String?) {
        throw NullPointerException()
    }

    private fun downloadFile(url: String, dstPath: String) {
        val httpUrl = try {
            url.toHttpUrlOrNull()
        } catch (ignored: IllegalArgumentException) {
            null
        }

        // A URL that OkHttp cannot parse is reported as a null path, the same result as a failed
        // download.
        if (null == httpUrl) {
            onLocalPath(null)
        } else {
            val request = Request.Builder().url(httpUrl).build()

            // enqueue runs the request asynchronously, so every onLocalPath call below arrives on
            // an OkHttp worker thread, not on the caller's thread.
            OkHttpClient().newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, ex: IOException) {
                    onLocalPath(null)
                }

                @Throws(IOException::class)
                override fun onResponse(call: Call, response: Response) {
                    try {
                        // A non-2xx status takes the same path as an I/O error: it is logged,
                        // onLocalPath(null) is called, and the exception is rethrown.
                        if (!response.isSuccessful) {
                            response.close()
                            throw IOException("Failed to download file: $response")
                        }

                        // With a null body neither callback is called.
                        response.body?.let { responseBody ->
                            responseBody.use {
                                it.byteStream().copyStreamToFile(dstPath)

                                onLocalPath(dstPath)
                            }
                        }
                    } catch (ex: IOException) {
                        reportError(ex)

                        onFailure(call, ex)

                        throw ex
                    }

                }
            })
        }
    }

    /**
     * Open so subclasses can change how download errors are reported; the default logs through
     * Logger2 under this object's tag.
     */
    open fun reportError(e: Throwable) {
        Logger2.logErrorThrowable(this, e)
    }

    override fun tag(): String {
        return Logger2.tagOf(this)
    }
}
