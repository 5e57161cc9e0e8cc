/*
 * Builds an OkHttpClient whose TLS trust decision is handed to a subclass. The custom trust
 * manager passes the signature bytes of the first certificate in the server's chain to
 * checkSignature, which rejects the server by throwing CertificateException. That same trust
 * manager initializes the SSLContext and is also given to the builder next to the context's socket
 * factory. Host verification compares the requested hostname with the one given at construction.
 * Building the client during construction only stores the trust manager, so checkSignature first
 * runs at a later handshake.
 */
package app.http2

import java.security.SecureRandom
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSession
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager
import okhttp3.ConnectionSpec
import okhttp3.OkHttpClient
import okhttp3.internal.immutableListOf

abstract class PinnedClient(hostname: String, timeout: Long, unit: TimeUnit) {
    private val host: String = hostname

    // The server is trusted only when checkSignature accepts the signature of its leaf certificate
    private val trustManager: X509TrustManager = object : X509TrustManager {
        override fun checkClientTrusted(x509Certificates: Array<X509Certificate>, method: String) {
        }

        @Throws(CertificateException::class) override fun checkServerTrusted(x509Certificates: Array<X509Certificate>, method: String) {
            // Index 0 is the server's own certificate, so an empty chain fails here with an index
            // exception rather than a CertificateException.
            checkSignature(x509Certificates[0].signature)
        }

        override fun getAcceptedIssuers(): Array<X509Certificate> {
            return arrayOf()
        }
    }

    /**
     * Implementations reject by throwing, which aborts the TLS handshake; returning normally
     * accepts the server.
     */
    @Throws(CertificateException::class)
    protected abstract fun checkSignature(signature: ByteArray)

    /**
     * Only the COMPATIBLE_TLS spec is offered; the read timeout takes the constructor's timeout
     * and unit.
     */
    val client: OkHttpClient = OkHttpClient.Builder().connectionSpecs(immutableListOf(ConnectionSpec.COMPATIBLE_TLS))
                .sslSocketFactory(SSLContext.getInstance("TLS")
                .apply { init(null, arrayOf<TrustManager>(trustManager), SecureRandom())
                }.socketFactory, trustManager)
                .hostnameVerifier { s, sslSession -> matchesHost(s, sslSession) }
                .readTimeout(timeout, unit).build()

    /**
     * The session is not consulted; the check passes only when s is exactly equal, case included,
     * to the constructor's hostname.
     */
    private fun matchesHost(s: String, sslSession: SSLSession): Boolean {
        return s == host
    }
}
