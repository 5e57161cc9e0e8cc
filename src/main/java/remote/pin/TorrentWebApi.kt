/*
 * Builds requests under the base url's gui/ path. getSettings, getVersion and getTorrentList are
 * authenticated GETs driven by query parameters. Changes are multipart POSTs to gui/?action=<name>
 * with short form fields. Every method passes the response string to its callback, and the
 * transport comes from BaseRequest.
 */
package remote.pin

import app.http2.BaseRequest
import app.http2.Credentials
import okhttp3.HttpUrl
import java.io.File

abstract class TorrentWebApi(url: HttpUrl, mediaType: String) :
	BaseRequest(mediaType) {
	private val baseUrl: HttpUrl = url

	/**
	 * Produces for example <base>/gui/?action=getfiles, which sendAction sends as a GET and
	 * sendRequest as a POST.
	 */
	private fun buildActionUrl(action: String) =
		guiUrlBuilder().addQueryParameter("action", action)

	private fun sendAction(action: String, callback: (String) -> Unit) {
		getAuthenticated(buildActionUrl(action), callback)
	}

	/**
	 * Posts a single hash field, which getFiles, startTorrent, stopTorrent and removeTorrent
	 * share.
	 */
	private fun sendHashAction(action: String, hash: String, callback: (String) -> Unit) {
		sendRequest(action, MultipartBuilder().addField("hash", hash), callback)
	}

	private fun sendRequest(action: String, requestBody: MultipartBuilder, callback: (String) -> Unit) {
		postMultipart(buildActionUrl(action), requestBody, callback)
	}

	/**
	 * Does nothing with the response; it is the default callback of setFilePriorities.
	 */
	private object IgnoreCallback : (String) -> Unit {
		override fun invoke(it: String) {
			// ignore
		}
	}

	/**
	 * Uploads the file as torrent_file, with the p and uu fields fixed at 1.
	 */
	fun addFile(file: File, callback: (String) -> Unit) {
		sendRequest(
			"add-file",
			MultipartBuilder()
				.addFile("torrent_file", file)
				.addField("p", "1")
				.addField("uu", "1"),
			callback
		)
	}

	fun addUrl(uri: String, callback: (String) -> Unit) {
		sendRequest("add-url", MultipartBuilder().addField("s", uri), callback)
	}

	fun disableUConnect(callback: (String) -> Unit) =
		setSetting("webui.uconnect_enable", "0", callback)

	fun getFiles(torrentHash: String, callback: (String) -> Unit) {
		sendHashAction("getfiles", torrentHash, callback)
	}

	fun getSettings(callback: (String) -> Unit) {
		sendAction("getsettings", callback)
	}

	fun getVersion(callback: (String) -> Unit) {
		sendAction("getversion", callback)
	}

	/** Fetch the torrent list. */
	fun getTorrentList(callback: (String) -> Unit) {
		// Uses list=1 and getmsg=1 in place of an action parameter.
		getAuthenticated(
			guiUrlBuilder()
				.addQueryParameter("list", "1")
				.addQueryParameter("getmsg", "1"),
			callback
		)
	}

	fun removeTorrent(torrentHash: String, removeData: Boolean, callback: (String) -> Unit) {
		// removeData chooses removedatatorrent over removetorrent, and the hash is posted the same
		// way.
		sendHashAction(if (removeData) "removedatatorrent" else "removetorrent", torrentHash, callback)
	}

	fun setFilePriorities(
		torrentHash: String,
		fileNumbers: Collection<Int>,
		priority: Int,
		callback: (String) -> Unit = IgnoreCallback
	) {
		val request = MultipartBuilder().apply {
			addField("hash", torrentHash)
			addField("p", "$priority")
			// Each file number becomes its own f field, so files {0, 2} at priority 3 post hash,
			// p=3, f=0 and f=2. An empty collection posts no f field.
			fileNumbers.forEach {
				addField("f", "$it")
			}
		}
		sendRequest("setprio", request, callback)
	}

	fun setRemoteCredentials(credentials: Credentials, callback: (String) -> Unit) {
		sendRequest(
			"configremote",
			MultipartBuilder()
				.addField("u", credentials.username)
				.addField("p", credentials.password),
			callback
		)
	}

	fun setSetting(setting: String, value: String, callback: (String) -> Unit) {
		sendRequest(
			"setsetting",
			MultipartBuilder()
				.addField("s", setting)
				.addField("v", value),
			callback
		)
	}

	fun startTorrent(torrentHash: String, callback: (String) -> Unit) {
		sendHashAction("start", torrentHash, callback)
	}

	fun stopTorrent(torrentHash: String, callback: (String) -> Unit) {
		sendHashAction("stop", torrentHash, callback)
	}

	/** Get the base gui url builder. */
	protected fun guiUrlBuilder(): HttpUrl.Builder = baseUrl.newBuilder().addPathSegments("gui/")

	companion object
}
