/*
 * Adds encryption to requests sent through HttpRequestSender. Each outgoing request carries the
 * cipher's current counter in an x-bt-seq header. Post bodies are encrypted before the parent
 * post3 sends them. Replies are decrypted with the counter the server returns in that same header.
 * Cipher and decoding failures go to onError instead of being thrown.
 */
package app.http2

import java.io.IOException
import java.security.InvalidKeyException
import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import okhttp3.HttpUrl
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * Wrapper around OkHttp to perform encrypted get and post requests.
 */
internal class EncryptedRequest(
    httpClient: OkHttpClient,
    private val cipherManager: AesStreamCipher,
    errorCallback: (Exception) -> Unit,
    tag: Any
) : HttpRequestSender(httpClient, errorCallback, tag) {

    /**
     * The header value is read from the cipher each time a request is built, so every request
     * carries the counter current at that moment.
     */
    override fun newRequestBuilder(): Request.Builder {
        return super.newRequestBuilder()
            .addHeader("x-bt-seq", cipherManager.counter.toString())
    }

    override fun readBody(response: Response, callback: (String) -> Unit): Unit? {
        return try {
            // A non-numeric header makes toInt throw NumberFormatException, which is an
            // IllegalArgumentException, so the first catch reports it as undecryptable.
            val counter = response.header("x-bt-seq")?.toInt() ?: return onError(IOException("missing header"))
            // When the response has no body, the callback is not called and null is returned; use
            // closes the body after decryption.
            response.body?.use { body -> callback(cipherManager.decrypt(body.string(), counter)) }
        } catch (e: IllegalArgumentException) {
            onError(IOException("server reply cannot be decrypted", e))
        } catch (e: BadPaddingException) {
            onError(e)
        } catch (e: IllegalBlockSizeException) {
            onError(e)
        } catch (e: InvalidKeyException) {
            onError(e)
        }
    }

    /** Encrypt body before posting. */
    override fun post3(
        url: HttpUrl,
        body: String,
        callback: (Request, String) -> Unit,
        factory: (Int) -> (Int, String) -> HttpException,
        type: MediaType?
    ) {
        // Encryption runs before the request is sent, so a cipher failure sends nothing.
        try {
            super.post3(url, cipherManager.encrypt(body), callback, factory, type)
        } catch (e: BadPaddingException) {
            onError(e)
        } catch (e: IllegalBlockSizeException) {
            onError(e)
        } catch (e: InvalidKeyException) {
            onError(e)
        }
    }
}
