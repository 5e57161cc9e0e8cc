/*
 * Tests the remote-control features against DesktopClientStub instances on the local machine: SSDP
 * discovery and the client picker, PIN pairing, relay login, remote torrent actions, and the main
 * screen while the app controls a desktop. Each stub is created through stub, which records it so
 * tearDown can close it. Callbacks put their results on LinkedBlockingQueues, and next waits up to
 * 20 seconds for each one. The main-screen tests go through onTheMainScreen, which sets the relay,
 * starts an AppHost and MainActivity, and tears both down with the test databases afterwards.
 */
package remote

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import app.base.AppResourceIds
import app.base.ResourceIds
import app.base.ResourceIds2
import app.http2.Credentials
import app.media2.TestDatabases
import app.media2.TorrentDatabase
import app.torrent.list.BaseItemViewHolder
import com.brinodex.app.main.MainActivity
import com.brinodex.app.service.CoreServiceHandle
import com.google.android.material.R as MaterialR
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.tabs.TabLayout
import core.EngineTestBase.bencode
import com.brinodex.app.R
import app.http2.HttpErrorStatus
import app.pairing.ClientList
import app.pairing.PairedClient
import app.pairing.SsdpClient
import app.pairing.SsdpDiscovery
import app.picker.ClientPickerDialog
import app.picker.getPrefs
import app.picker.loadUuid
import app.picker.saveClient
import app.picker.saveCredentials
import app.token.TokenRequest
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import remote.pin.PinPairingSession
import remote.pin.SessionClient
import remote.stub.DesktopClientStub
import start.AppHost
import ui.AppUtils

@RunWith(RobolectricTestRunner::class)
class RemoteControlTest {
    private val app = RuntimeEnvironment.getApplication()
    private val stubs = ArrayList<DesktopClientStub>()
    /**
     * Error callbacks from pairing and login add here. Tests read expected errors from it, and
     * next prints it on timeout.
     */
    private val errors = LinkedBlockingQueue<Exception>()

    @After
    fun tearDown() = stubs.forEach { it.close() }

    private fun stub(name: String) = DesktopClientStub(name).also { stubs.add(it) }

    /**
     * Returns the next item, or fails after 20 seconds. The failure message includes the errors so
     * far, so a problem on the other side is visible.
     */
    private fun <T> LinkedBlockingQueue<T>.next(): T = poll(20, TimeUnit.SECONDS) ?: throw AssertionError("timed out; errors: $errors")

    @Test
    fun discoveryFindsBothDesktopClients() {
        stub("Office"); stub("Laptop")
        // Set before SsdpDiscovery is created, so the value is in place when the search starts.
        System.setProperty("ssdp.search", DesktopClientStub.ssdpAddress())
        val lists = LinkedBlockingQueue<List<SsdpClient>>()
        // Each call of the last lambda adds a list of the clients found so far.
        val clients = ClientList(10, TimeUnit.SECONDS, { _, _ -> }) { lists.add(it) }
        val discovery = SsdpDiscovery(clients::registerClient)
        discovery.start(1, TimeUnit.SECONDS)
        try {
            var found = lists.next()
            // The stubs answer separately, so a list with only one client may come first.
            while (found.size < 2) found = lists.next()
            assertEquals(setOf("Office", "Laptop"), found.map { it.name }.toSet())
            assertEquals(stubs.map { it.port() }.toSet(), found.map { it.port }.toSet())
            // the picker offers both
            val activity = Robolectric.buildActivity(AppCompatActivity::class.java).also {
                // The AppCompat theme is set before setup so the picker's views can inflate.
                it.get().setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light)
            }.setup().get()
            ClientPickerDialog(activity, found) {}
            // Idling the main looper lets the dialog show and its RecyclerView lay out rows before
            // they are read.
            shadowOf(Looper.getMainLooper()).idle()
            val rows = ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.client_list)!!
            assertEquals(setOf("Office", "Laptop"), (0 until rows.childCount).map {
                (rows.getChildAt(it).findViewById<RadioButton>(R.id.radio)!!).text.toString() }.toSet())
        } finally {
            discovery.stop()
        }
    }

    @Test
    fun pinPairingSetsUpRemoteAccess() {
        val desktop = stub("Office")
        val client = SsdpClient(desktop.uuid, "localhost", desktop.port(), desktop.name, "Windows")
        val context = RuntimeEnvironment.getApplication()
        val session = PinPairingSession(client, context.loadUuid()) { errors.add(it) }
        val paired = LinkedBlockingQueue<PairedClient>()
        // The PIN is given to the desktop as a user would type it, and pairing completes through
        // the callback.
        val pin = session.requestPin(1, TimeUnit.MINUTES) { paired.add(it) }
        desktop.enterPin(pin)
        val pairedClient = paired.next()
        assertTrue(pairedClient.pairingKey.isNotEmpty())
        context.saveClient(pairedClient)
        // After saveClient, the desktop's uuid is stored in the app's prefs under deviceid.
        assertEquals(desktop.uuid, context.getPrefs().getString("deviceid", null))
        val credentials = LinkedBlockingQueue<Credentials>()
        session.waitForPin(false) { credentials.add(it) }
        // The returned credentials must carry the user name the desktop recorded in its settings.
        assertEquals(credentials.next().username, desktop.setting("webui.uconnect_username"))
        // now on, a second set-up is refused unless asked to replace it
        session.waitForPin(false) { credentials.add(it) }
        assertTrue(errors.next() is PinPairingSession.RemoteAlreadyOnException)
    }

    private val sessions = LinkedBlockingQueue<TokenRequest>()

    /**
     * Logs in over HTTPS at the stub's relay address. A failure goes to errors, and a successful
     * login puts a TokenRequest on sessions.
     */
    private fun login(desktop: DesktopClientStub, password: String) =
        SessionClient(("https://" + desktop.relayAddress()).toHttpUrl()) { errors.add(it) }
            .login(Credentials("alice", password)) { sessions.add(it) }

    @Test
    fun relayLoginChecksThePassword() {
        val desktop = stub("Office")
        desktop.addUser("alice", "secret")
        login(desktop, "wrong")
        // A wrong password is reported as an HttpErrorStatus and produces no session.
        assertTrue(errors.next() is HttpErrorStatus)
        assertTrue(sessions.isEmpty())
        login(desktop, "secret")
        assertNotNull(sessions.next())
        // the app's first sign-in with the wrong password: its monitor gets the text, shown as a notice
        onTheMainScreen(desktop, null) { host, screen ->
            host.await { CoreServiceHandle.instance.isConnected }
            // The credentials are submitted only after the core service reports it is connected.
            CoreServiceHandle.instance.submitCredentials(Credentials("alice", "wrong"))
            val text = app.getString(AppResourceIds.remote_error_bad_credentials)
            // The expected text is the same string resource the snackbar shows, so the wait ends
            // when the notice appears.
            host.await { screen.get().findViewById<TextView>(MaterialR.id.snackbar_text)?.text?.toString() == text }
        }
    }

    @Test
    fun remoteActionsReachTheDesktopClient() {
        val desktop = stub("Office")
        desktop.addUser("alice", "secret")
        login(desktop, "secret")
        val remote = sessions.next()
        val hash = "0123456789ABCDEF0123456789ABCDEF01234567"
        val replies = LinkedBlockingQueue<String>()
        remote.addUrl("magnet:?xt=urn:btih:$hash&dn=Some+file") { replies.add(it) }
        // Each reply is awaited before the next action, so actions reach the desktop one at a
        // time.
        replies.next()
        remote.getTorrentList { replies.add(it) }
        assertTrue(replies.next().contains("Some file"))
        remote.stopTorrent(hash) { replies.add(it) }
        replies.next()
        // Column 1 of the first desktop torrent must hold this value after the stop, and 0x01
        // after the start.
        assertEquals(0x11, desktop.torrents()[0].getInt(1))
        remote.startTorrent(hash) { replies.add(it) }
        replies.next()
        assertEquals(0x01, desktop.torrents()[0].getInt(1))
        remote.removeTorrent(hash, true) { replies.add(it) }
        replies.next()
        assertTrue(desktop.torrents().isEmpty())
    }

    /** Rows of the open Torrents list, by the database id each is bound to. */
    private fun shownRows(): Map<Long, View> {
        // Returns an empty map while no handler or list is open, so waits that use it simply keep
        // polling.
        val list = AppUtils.handlers[0]?.view?.findViewById<RecyclerView>(ResourceIds2.itemList) ?: return emptyMap()
        // Measured and laid out at 1080 by 1920 so the RecyclerView creates its rows. Without a
        // layout pass, childCount can be 0.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        return (0 until list.childCount).map { list.getChildAt(it) }
            .associateBy { (list.getChildViewHolder(it) as BaseItemViewHolder).boundItemId }
    }

    /** A .torrent of one 16 KiB file, written to the app's cache. */
    private fun oneFileTorrent(name: String) = File(app.cacheDir, "$name.torrent").apply {
        // A single piece of 16384 bytes, so the pieces string holds exactly one 20-byte hash.
        writeBytes(bencode(mapOf("info" to mapOf("name" to name, "length" to 16384,
            "piece length" to 16384, "pieces" to ByteArray(20)))))
    }

    private fun rowPart(id: Long, part: Int) = shownRows()[id]!!.findViewById<View>(part)!!

    private fun storedIds(): Set<Long> {
        // A null instance means nothing is stored yet. Each instance obtained is released with
        // decRefCount even if the query throws.
        val db = TorrentDatabase.getInstance() ?: return emptySet()
        try {
            return db.torrentTable.queryTorrents().map { it.id }.toSet()
        } finally {
            db.decRefCount()
        }
    }

    /** Runs [test] on the main screen, the desktop being the relay and [login] the saved sign-in (null: none). */
    private fun onTheMainScreen(desktop: DesktopClientStub, login: Credentials?, test: (AppHost, ActivityController<MainActivity>) -> Unit) {
        // The relay property and any saved login are set before AppHost and MainActivity start, so
        // both see them from the start.
        System.setProperty("remote.relay", desktop.relayAddress())
        login?.let { app.saveCredentials(it) }
        val host = AppHost(app)
        val screen = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN)).setup()
        try {
            test(host, screen)
        } finally {
            // The host is stopped first, then the activity is taken through pause, stop and
            // destroy, and the databases are closed last.
            host.stop()
            screen.pause().stop().destroy()
            TestDatabases.closeAll()
        }
    }

    /** The main screen started with alice's saved login for the desktop "Office", once the app controls it. */
    private fun signedIn(test: (DesktopClientStub, AppHost, ActivityController<MainActivity>) -> Unit) {
        val desktop = stub("Office")
        desktop.addUser("alice", "secret")
        onTheMainScreen(desktop, Credentials("alice", "secret")) { host, screen ->
            host.await { CoreServiceHandle.instance.isRemote }
            test(desktop, host, screen)
        }
    }

    @Test
    fun theAppShowsTheDesktopTorrentsAndPausesAndResumesOneFromItsRow() {
        signedIn { desktop, host, _ ->
            // a torrent of one file sent from the app to the desktop, then listed back
            val file = oneFileTorrent("Film")
            CoreServiceHandle.instance.addTorrent(true, file.path, file.path)
            // The wait ends when the database holds exactly one torrent and the list shows a row
            // for each stored id and no others.
            host.await { storedIds().size == 1 && shownRows().keys == storedIds() }
            val id = storedIds().first()
            // two torrents added on the desktop between two syncs both show in the open list
            synchronized(desktop) {
                desktop.addMagnet("magnet:?xt=urn:btih:${"2".repeat(40)}&dn=Two")
                desktop.addMagnet("magnet:?xt=urn:btih:${"3".repeat(40)}&dn=Three")
            }
            host.await { storedIds().size == 3 && shownRows().keys == storedIds() }
            // Tapping the row's status part sends the stop. The wait checks column 1 of the first
            // desktop torrent for the value seen after a stop.
            rowPart(id, ResourceIds.status).performClick()
            host.await { desktop.torrents()[0].getInt(1) == 0x11 }
            // the next sync brings the paused state to the row, whose next tap resumes it
            host.await { rowPart(id, ResourceIds.addedText).visibility == View.VISIBLE }
            rowPart(id, ResourceIds.status).performClick()
            host.await { desktop.torrents()[0].getInt(1) == 0x01 }
            // a magnet the desktop lists without files (its row binds no file details) pauses and resumes too
            val magnet = storedIds().first { it != id }
            rowPart(magnet, ResourceIds.status).performClick()
            host.await { rowPart(magnet, ResourceIds.addedText).visibility == View.VISIBLE }
            rowPart(magnet, ResourceIds.status).performClick()
            host.await { desktop.torrents().all { it.getInt(1) == 0x01 } }
        }
    }

    /** A link opened from another app while the desktop is in control: the sheet offers it, "on the computer" sends it there. */
    @Test
    fun aLinkOpenedWhileConnectedIsAddedOnTheComputerFromTheSheet() {
        signedIn { desktop, host, screen ->
            val file = oneFileTorrent("Song")
            // The new VIEW intent for the file reaches the running activity as a link opened from
            // another app.
            screen.newIntent(Intent(Intent.ACTION_VIEW, Uri.fromFile(file)))
            val sheet = BottomSheetBehavior.from(screen.get().findViewById<View>(ResourceIds2.remote_sheet)!!)
            host.await { sheet.state == BottomSheetBehavior.STATE_EXPANDED }
            screen.get().findViewById<View>(ResourceIds2.add_remote_button)!!.performClick()
            // Column 2 of a desktop torrent must hold the name Song.
            host.await { desktop.torrents().any { it.getString(2) == "Song" } }
            host.await { sheet.state == BottomSheetBehavior.STATE_HIDDEN }
        }
    }

    /** The screen turns (the main screen is made anew) and a torrent is sent to the computer: its notice shows once. */
    @Test
    fun aTorrentSentToTheComputerAfterTheScreenTurnedIsToldOnce() {
        signedIn { _, host, screen ->
            val tabs = screen.get().findViewById<TabLayout>(ResourceIds2.tab_layout)!!
            tabs.selectTab(tabs.getTabAt(3))
            shadowOf(Looper.getMainLooper()).idle()
            // The activity is recreated with tab 3 selected, and isRemote is awaited again before
            // the torrent is sent.
            screen.recreate()
            host.await { CoreServiceHandle.instance.isRemote }
            CoreServiceHandle.instance.addTorrent(true, "magnet:?xt=urn:btih:${"2".repeat(40)}&dn=Two", "")
            host.await { ShadowToast.shownToastCount() > 0 }
            // Exactly one toast must appear, so the notice is not repeated by the recreated
            // screen.
            assertEquals(1, ShadowToast.shownToastCount())
        }
    }
}
