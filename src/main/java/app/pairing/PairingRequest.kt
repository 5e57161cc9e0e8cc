/*
 * Sends requests to a paired client over a connection that accepts only the certificate bytes
 * saved at pairing. Every request goes to the connect path with the device id and pairing key, and
 * adds the token as both GUID and sessionid. Bodies are sent as built multipart, and responses are
 * returned as raw text.
 */
package app.pairing

import app.http2.BaseRequest.MultipartBuilder
import app.http2.HttpException
import app.http2.HttpRequestSender
import app.http2.HttpResponseException
import app.http2.PinnedClient
import java.security.cert.CertificateException
import java.util.concurrent.TimeUnit
import kotlin.reflect.KFunction2
import okhttp3.HttpUrl
import remote.pin.TorrentWebApi

/**
 * Request connecting to a paired client over a connection pinned to its certificate.
 */
class PairingRequest(
    private val pairedClient: PairedClient,
    deviceId: String,
    errorCallback: (Exception) -> Unit
) : TorrentWebApi(pairedClient.ssdpClient.url, "multipart/form-data") {

    override fun createBody(bodyBuilder: MultipartBuilder, token: String) = bodyBuilder.build()

    override fun buildUrl(urlBuilder: HttpUrl.Builder, token: String, authenticated: Boolean) =
            urlBuilder.addQueryParameter("GUID", token).addQueryParameter("sessionid", token).build()

    override val transport: HttpRequestSender

    /**
     * A 401 status maps to HttpStatusError, and any other code maps to HttpResponseException.
     */
    override fun exceptionFactory(code: Int): KFunction2<Int, String, HttpException> {
        return when (code) {
            401 -> ::HttpStatusError
            else -> ::HttpResponseException
        }
    }

    override fun baseUrl(): HttpUrl {
        return connectUrl
    }

    override fun decodeResponse(body: String) = body

    private val client = object : PinnedClient(pairedClient.ssdpClient.hostname, 10, TimeUnit.SECONDS) {
        override fun checkSignature(certificateSignature: ByteArray) {
            // A certificate that differs in any byte from the one stored in PairedClient throws
            // CertificateException.
            if (!certificateSignature.contentEquals(pairedClient.certificate)) throw CertificateException()
        }
    }
    private val connectUrl: HttpUrl
    /**
     * This block must stay below client, because transport reads client.client and property
     * initializers run in declaration order.
     */
    init {
        connectUrl = guiUrlBuilder().addPathSegment("connect")
                .addQueryParameter("deviceid",deviceId)
                .addQueryParameter("pairing",pairedClient.pairingKey)
                .build()
        transport = HttpRequestSender(client.client,errorCallback,PairingRequest::class.java.simpleName)
    }
}
