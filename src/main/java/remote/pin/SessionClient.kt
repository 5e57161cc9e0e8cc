/*
 * Logs in through an SrpManager aimed at the host's talon/gui/srp/ path, then gives the caller a
 * TokenRequest built on the same OkHttp client. That client's cookie jar keeps only the session
 * cookies named in the companion list. login clears the stored cookies before it authenticates.
 * logout cancels the SRP work and the current TokenRequest.
 */
package remote.pin

import app.http2.Credentials
import app.token.TokenRequest
import okhttp3.ConnectionSpec
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import srp.SrpManager

class SessionClient(
	host: HttpUrl,
	private val errorCallback: (Exception) -> Unit
) {
	private val cookies = LinkedHashSet<Cookie>()

	private val httpClient = OkHttpClient.Builder().apply {
		connectionSpecs(listOf(ConnectionSpec.COMPATIBLE_TLS))
		cookieJar(object : CookieJar {
			override fun loadForRequest(url: HttpUrl) = synchronized(cookies) {
				cookies.toList()
			}

			override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
				// Cookies with other names are dropped, and loadForRequest sends every stored
				// cookie whatever the url.
				val relevantCookies = cookies.filter { sessionCookieNames.contains(it.name) }
				synchronized(this@SessionClient.cookies) {
					this@SessionClient.cookies.addAll(relevantCookies)
				}
			}
		})
	}.build()

	private val connection = SrpManager(httpClient, host.newBuilder().addPathSegments("talon/gui/srp/").build(), errorCallback)

	private var apiClient: TokenRequest? = null

	fun login(credentials: Credentials, callback: (TokenRequest) -> Unit) {
		synchronized(cookies) {
			cookies.clear()
		}
		this.connection.startAuthentication(credentials) { key, host ->
			val tokenRequest = TokenRequest(httpClient, host, key) {
				// A failing TokenRequest is forgotten before the error is reported, so a later
				// logout does not cancel it.
				apiClient = null
				errorCallback(it)
			}
			callback(tokenRequest)
			apiClient = tokenRequest
		}
	}

	fun logout() {
		connection.cancelAll()
		apiClient?.cancel()
		apiClient = null
	}

	companion object {
		private val sessionCookieNames = listOf(
			"bt_talon_tkt",
			"bt_user",
			"GUID"
		)
	}
}
