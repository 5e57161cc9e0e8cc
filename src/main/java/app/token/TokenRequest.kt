/*
 * Configures a TorrentWebApi request aimed at token.html, sent with an octet-stream content type
 * through an AES-encrypting transport. The token travels as the multipart field "token" and, when
 * nesting is requested, also as a query parameter. Error statuses are turned into exception
 * constructors chosen by code. HTML tags are stripped from the response to leave the plain text.
 */
package app.token

import app.http2.AesStreamCipher
import app.http2.ClientStatusException
import app.http2.EncryptedRequest
import app.http2.HttpErrorStatus
import app.http2.HttpException
import app.http2.HttpRequestSender
import app.http2.HttpSuccessStatus
import app.pairing.HttpStatusError
import app.http2.BaseRequest.MultipartBuilder
import kotlin.reflect.KFunction2
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import remote.pin.TorrentWebApi

class TokenRequest(
    httpClient: OkHttpClient,
    url: HttpUrl,
    aesKey: ByteArray,
    errorCallback: (Exception) -> Unit
) : TorrentWebApi(url, "application/octet-stream") {

    /**
     * Computed once at construction from the GUI URL builder, so later baseUrl calls return this
     * same instance.
     */
    private val tokenUrl: HttpUrl = guiUrlBuilder().addPathSegment("token.html").build()

    /**
     * The AES key, error callback and this class's simple name are passed through to
     * EncryptedRequest.
     */
    override val transport: HttpRequestSender = EncryptedRequest(
        httpClient,
        AesStreamCipher(aesKey),
        errorCallback,
        javaClass.simpleName
    )

    /**
     * Returns a constructor reference rather than an exception, so the caller supplies the code
     * and message; for example, 403 yields ClientStatusException and 500 falls to the else branch.
     */
    override fun exceptionFactory(httpStatusCode: Int): KFunction2<Int, String, HttpException> =
        when (httpStatusCode) {
            401 -> ::HttpErrorStatus
            403 -> ::ClientStatusException
            404 -> ::HttpSuccessStatus
            else -> ::HttpStatusError
        }

    override fun baseUrl() = tokenUrl

    override fun createBody(body: MultipartBuilder, arg: String): String {
        return body.addField("token", arg).build()
    }

    /**
     * Without nesting the token appears only in the body and the URL is built as given.
     */
    override fun buildUrl(urlBuilder: HttpUrl.Builder, token: String, useNesting: Boolean): HttpUrl {
        if (useNesting) {
            urlBuilder.addQueryParameter("token", token)
        }

        return urlBuilder.build()
    }

    /**
     * The lazy match removes each tag separately, so "<b>ok</b>" becomes "ok"; because "."
     * excludes newlines, a tag that spans lines is left in place.
     */
    override fun decodeResponse(body: String): String {
        return body.replace(Regex("<.*?>"), "")
    }
}
