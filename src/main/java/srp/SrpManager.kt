/*
 * Runs a four-request authentication exchange against baseUrl. Each HTTP response starts the next
 * request, and the last one hands a session key and session URL to the caller. SrpManager holds at
 * most one pending Handshake in connection, and onError, cancelAll and the final step clear it.
 * The JSON steps go through fetchBigIntegers, and every step passes a factory that picks an
 * HttpException constructor by status code.
 */
package srp

import app.http2.Credentials
import app.http2.HttpErrorStatus
import app.http2.HttpException
import app.http2.HttpRequestSender
import app.http2.HttpSuccessStatus
import app.pairing.HttpStatusError
import app.http2.ServerStatusException
import java.math.BigInteger
import kotlin.reflect.KFunction2
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import org.json.JSONArray
import org.json.JSONException

class SrpManager(
        httpClient: OkHttpClient,
        private val baseUrl: HttpUrl,
        errorCallback: (Exception) -> Unit
): HttpRequestSender(httpClient, errorCallback, SrpManager::class.java.simpleName) {


  /**
   * Non-null while an exchange is in flight, so startAuthentication refuses to begin another until
   * this is cleared.
   */
  private var connection: Handshake? = null


  /**
   * Clearing connection on any error lets a later startAuthentication pass its check.
   */
  override fun onError(exception: Exception) {
    connection = null
    super.onError(exception)
  }

  override fun cancelAll() {
    // Uses the same lock as startAuthentication, so a cancel cannot interleave with a handshake
    // being registered.
    synchronized(this) {
      super.cancelAll()
      connection = null
    }
  }


  fun startAuthentication(credentials: Credentials,
                          callback: (sessionKey: ByteArray, sessionUrl: HttpUrl) -> Unit) {
    synchronized(this) {
      // Throws IllegalStateException while an earlier handshake is still pending.
      check(connection == null) { "connection already pending" }
      val handshake = Handshake(credentials, callback)
      handshake.start()
      connection = handshake
    }
  }


  // Runs the SRP steps in order: init parameters, public key exchange, client proof, verified session.
  private inner class Handshake(
          private val credentials: Credentials,
          val callback: (ByteArray, HttpUrl) -> Unit
  ) {

    /**
     * Assigned only once the first response yields three numbers; later steps read it, so they
     * must run after that.
     */
    private lateinit var srpClient: Table

    fun start() {
      val url = baseUrl.newBuilder()
              .addQueryParameter("user", credentials.username)
              .addQueryParameter("stay_signed_in", true.toString())
              .build()

      fetchBigIntegers(url, { data: Array<BigInteger> ->
        if (data.size == 3) {
          val (n, g, s) = data
          srpClient = Table(n, g, s)
          clientPublicKey()
        } else {
          onError(SrpException("invalid initialization"))
        }
      }, ::userExceptionFactory)
    }

    private fun clientPublicKey() {
      val url = baseUrl.newBuilder()
              .addQueryParameter("username", credentials.username)
              .addQueryParameter("pub", srpClient.publicKey(credentials).toString())
              .build()

      fetchBigIntegers(url, { data: Array<BigInteger> ->
        if (data.size == 1 && srpClient.isValidServerKey(data[0])) {
          verifyProof()
        } else {
          onError(SrpException("invalid server key"))
        }
      }, { ::HttpStatusError })
    }

    private fun verifyProof() {
      val url = baseUrl.newBuilder()
              .addQueryParameter("username", credentials.username)
              .addQueryParameter("verify", srpClient.verifier().toString())
              .build()

      fetchBigIntegers(url, { data: Array<BigInteger> ->
        if (data.size == 1 && srpClient.isValidClientProof(data[0])) {
          sendVerified()
        } else {
          onError(SrpException("can not authenticate client"))
        }
      }, ::verifyExceptionFactory)
    }

    private fun sendVerified() {
      val url = baseUrl.newBuilder()
              .addQueryParameter("verified", "1")
              .build()

      get(url, { request, _ ->
        val sessionUrl = request.url.newBuilder().encodedPath("/client").build()
        callback(srpClient.sessionKey(), sessionUrl)
        // Clearing connection after the callback lets a new authentication start.
        connection = null
      }, ::verifiedExceptionFactory)
    }

  }


  /**
   * Reads each array element as a string and parses it in base 10, so ["23","5"] becomes [23, 5].
   * A body that is not a JSON array is reported through onError as an SrpException.
   */
  private fun fetchBigIntegers(url: HttpUrl,
                               onKeys: (Array<BigInteger>) -> Unit,
                               factoryFor: (statusCode: Int) -> (Int, String) -> HttpException) {
    get(url, { _, body ->
      try {
        with(JSONArray(body)) {
          onKeys(Array(length()) { index -> BigInteger(getString(index)) })
        }
      } catch (exception: JSONException) {
        onError(SrpException("can not get BigInt from body", exception))
      }
    }, factoryFor)
  }

  /**
   * Each factory maps an HTTP status code to an HttpException constructor, falling back to
   * HttpStatusError for unlisted codes.
   */
  private companion object {

    fun userExceptionFactory(statusCode: Int): KFunction2<Int, String, HttpException> =
            when (statusCode) {
              400, 404 -> ::HttpSuccessStatus
              else -> ::HttpStatusError
            }

    fun verifiedExceptionFactory(statusCode: Int): KFunction2<Int, String, HttpException> =
            when (statusCode) {
              503 -> ::ServerStatusException
              else -> ::HttpStatusError
            }

    fun verifyExceptionFactory(statusCode: Int): KFunction2<Int, String, HttpException> =
            when (statusCode) {
              401 -> ::HttpErrorStatus
              else -> ::HttpStatusError
            }

  }

}
