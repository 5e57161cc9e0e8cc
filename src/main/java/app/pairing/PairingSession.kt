package app.pairing

import app.ads.request.Logger2
import app.ads.request.Taggable
import app.http2.HttpException
import app.http2.HttpRequestSender
import app.http2.HttpResponseException
import app.http2.PinnedClient
import java.util.concurrent.TimeUnit
import kotlin.reflect.KFunction2

/**
 * Manager of TLS pairing session, keeps the certificate signature seen on the connection to the client
 */
class PairingSession(
    private val client: SsdpClient,
    private val deviceName: String,
    private val deviceId: String,
    timeout: Long,
    unit: TimeUnit,
    errorCallback: (Exception) -> Unit
) : Taggable {

    private val sessionClient = object : PinnedClient(client.hostname, timeout, unit) {
        override fun checkSignature(certificateSignature: ByteArray) {
            certificate = certificateSignature
        }
    }
    private val httpClient = HttpRequestSender(sessionClient.client, errorCallback, tag())
    private var certificate: ByteArray? = null

    /**
     * Submits pairing request, calls onPairCallback on success. If no certificate was captured the callback is skipped
     * @param pin the code acknowledged by user
     * @param onPairCallback callback receiving the paired client
     */
    fun requestPairing(pin: Int, onPairCallback: (PairedClient) -> Unit) {
        httpClient.get(newPairUrlBuilder().addQueryParameter("pin", "$pin").addQueryParameter("type", "2").build(), { _, body ->
            // attach certificate if connection is successful
            certificate?.run {
                onPairCallback(PairedClient(client, this, body))
            }
        }, ::pairExceptionFactory as (Int) -> (Int, String) -> HttpException)
    }

    /**
     * Cancel pairing session
     */
    fun cancelPairing() {
        httpClient.cancelAll()
        httpClient.get(newPairUrlBuilder().addQueryParameter("cancel", "1").build(),
                { _, _ -> Logger2.logDebug(this, "Pairing canceled") }, { ::HttpResponseException })
    }

    override fun tag(): String = Logger2.tagOf(this)

    private fun newPairUrlBuilder() = client.url.newBuilder()
            .addPathSegments("gui/pair")
            .addQueryParameter("name", deviceName)
            .addQueryParameter("deviceid", deviceId)

    private companion object {
        fun pairExceptionFactory(code: Int): KFunction2<Int, String, HttpException> {
            return when (code) {
                401 -> ::HttpStatusError
                else -> ::HttpResponseException
            }
        }
    }
}
