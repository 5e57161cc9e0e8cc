/*
 * Sends GET and POST requests through a shared OkHttpClient and tags each one, so cancelAll can
 * find them among the dispatcher's queued and running calls. Both send methods build a request and
 * enqueue it with a callback. On success the callback hands the body string to the caller. On a
 * non-success code it turns the code into an exception through the factory and reports that to
 * errorCallback.
 */
package app.http2

import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

open class HttpRequestSender(private val httpClient: OkHttpClient, private val errorCallback: (Exception) -> Unit, private val tag: Any) {
    protected open fun newRequestBuilder() = Request.Builder().tag(tag)

    fun get(url: HttpUrl, callback: (Request, String) -> Unit, factory: (Int) -> ((Int, String) -> HttpException)) {
        val request = newRequestBuilder()
                .url(url)
                .build()
        enqueue(request, callback, factory)
    }

    open fun post3(url: HttpUrl, body: String, callback: (Request, String) -> Unit, factory: (Int) -> ((Int, String) -> HttpException), mediaType: MediaType?) {
        val request = newRequestBuilder()
                .url(url)
                .post(body.toRequestBody(mediaType))
                .build()
        enqueue(request, callback, factory)
    }

    @Synchronized private fun enqueue(request: Request, callback: (Request, String) -> Unit, factory: (Int) -> ((Int, String) -> HttpException)) {
        httpClient.newCall(request)
                .enqueue(createCallback(callback, factory))
    }

    private fun createCallback(callback: (Request, String) -> Unit, factory: (Int) -> ((Int, String) -> HttpException)): Callback = object : Callback {
        override fun onFailure(call: Call, ex: IOException) {
            // Failures of calls cancelled by cancelAll are not reported.
            if (!call.isCanceled())
                onError(ex)
        }

        override fun onResponse(call: Call, response: Response) {
            if (response.isSuccessful)
                readBody(response, { callback(response.request, it) })
            else {
                response.close()
                // factory picks an exception constructor from the code, such as 404, which is then
                // called with the code and the reason phrase.
                val factoryFactory = factory(response.code)
                onError(factoryFactory(response.code, response.message))
            }
        }
    }

    /**
     * A response with no body never reaches callback; use closes the body after reading.
     */
    protected open fun readBody(response: Response, callback: (String) -> Unit) = response.body?.use {
        callback(it.string())
    }

    protected open fun onError(ex: Exception) {
        errorCallback(ex)
    }

    @Synchronized open fun cancelAll() {
        cancelCallsWithTag(httpClient.dispatcher.queuedCalls())
        cancelCallsWithTag(httpClient.dispatcher.runningCalls())
    }

    private fun cancelCallsWithTag(calls: List<Call>) {
        // Matches by equality with this sender's tag, so senders sharing a client don't cancel
        // each other's calls unless their tags are equal.
        calls.filter { it.request().tag() == tag }.forEach { it.cancel() }
    }
}
