/*
 * Drives the torrent detail screen from the app's start. @Before builds and binds CoreService as
 * the system would, sets up MainActivity and waits until both the core and the handle are running;
 * @After tears them down again, quitting any session that is left. Each test adds a torrent
 * through the handle, either a generated album or a hand-built info dictionary, and waits for its
 * database rows. It then selects the torrent, opens TorrentDetailActivity and checks the list,
 * navigation, selection, info, move, viewer and pause behaviour against the database and
 * NativeBridge. torrent and file read rows through the reference-counted TorrentDatabase, and
 * await runs the main looper between polls.
 */
package com.brinodex.app.torrent.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;


import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.brinodex.app.R;
import com.brinodex.app.main.MainActivity;
import com.brinodex.app.service.CoreService;
import com.brinodex.app.service.CoreServiceHandle;
import com.brinodex.btlib.session.SessionHolder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;

import app.ads.request.InfoHash;
import app.base.TorrentSelector;
import app.dialogs.DirectoryNavigatorView;
import app.media2.FileEntry;
import app.media2.TorrentDatabase;
import app.media2.TorrentEntity;
import app.util2.DownloadFolders;
import core.EngineTestBase;
import core.NativeBridge;

/**
 * The torrent detail screen, from the app's start: a multi-file torrent (a.txt, sub/in/b.bin) added
 * through the core service, selected, and its detail opened as the torrent list opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class TorrentDetailTest {
    /**
     * Pieces are 16384 bytes, so a.txt, at one piece plus 100 bytes, spans two pieces.
     */
    private static final int PIECE = 16384;
    private final Application app = RuntimeEnvironment.getApplication();
    private final CoreServiceHandle handle = CoreServiceHandle.instance;
    private final byte[] first = new byte[PIECE + 100];
    /**
     * a.txt is 16484 bytes and b.bin 3000, 19484 in all; the size checks below look for "16" and
     * "19".
     */
    private final byte[] second = new byte[3000];
    private ServiceController<CoreService> service;
    private ActivityController<MainActivity> main;
    private ActivityController<TorrentDetailActivity> detailScreen;
    private InfoHash hash;
    private long torrentId;
    private File root;
    /** Each test's torrent has its own name (and hash): the engine stand-in outlives a test. */
    private static int count;
    private String name;

    @Before
    public void startApp() throws Exception {
        // Each file gets a fixed byte pattern (i*7 and i*13, truncated to a byte), so moved or
        // served bytes can be compared exactly.
        for (int i = 0; i < first.length; i++) first[i] = (byte) (i * 7);
        for (int i = 0; i < second.length; i++) second[i] = (byte) (i * 13);
        // shared storage is mounted, so the folder navigator has its storage locations
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // what the system does for the service the launcher activity starts and binds
        service = Robolectric.buildService(CoreService.class).create().startCommand(0, 1);
        // Robolectric matches the app's bindService call against this intent, so the mapping hands
        // the service's binder to the app's connection.
        Intent bind = new Intent(app, CoreService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, CoreService.class),
                service.get().onBind(bind));
        main = Robolectric.buildActivity(MainActivity.class).setup();
        // Both must hold: the service's core has started and the handle is connected.
        await(() -> service.get().isCoreStarted() && handle.isRunning());
    }

    @After
    public void stop() {
        main.pause().stop().destroy();
        handle.disconnect();
        // The session is quit and awaited only when one exists; the service is then destroyed, so
        // the next test builds a fresh one.
        if (SessionHolder.getSession() != null) {
            service.get().quit();
            await(() -> SessionHolder.getSession() == null);
        }
        service.destroy();
    }

    /**
     * Makes up to 800 passes: each runs pending main-looper tasks without advancing the clock,
     * checks the condition and sleeps 25 ms, about twenty seconds in all. On timeout the message
     * gives null when no hash is set yet, "none" when the torrent has no row, or else its kind and
     * status.
     */
    private void await(BooleanSupplier condition) {
        for (int i = 0; i < 800; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("timed out; torrent " + (hash == null ? null : torrent() == null ? "none"
                : torrent().getKind() + " files, " + torrent().getStatus()));
    }

    /**
     * Each call takes the database and releases it with decRefCount in finally, so a lookup that
     * throws still drops its reference.
     */
    private TorrentEntity torrent() {
        TorrentDatabase db = TorrentDatabase.getInstance();
        try {
            return db.torrentTable.findTorrentByHash(hash);
        } finally {
            db.decRefCount();
        }
    }

    /** Adds "album" with its data in the downloads folder (b.bin only when asked) and waits for its file rows. */
    private void addAlbum(boolean withSecond) throws Exception {
        name = "album" + ++count;
        // root is the album's folder under the downloads folder and also the save path the info
        // screen is expected to show.
        root = new File(DownloadFolders.getDownloadsDir(app), name);
        File torrentFile = new File(app.getCacheDir(), name + ".torrent");
        // writeAlbum writes the .torrent file and the album's data and returns the info hash;
        // b.bin's data is written only when withSecond is true.
        hash = EngineTestBase.writeAlbum(torrentFile, DownloadFolders.getDownloadsDir(app), name, first, second, true, withSecond);
        handle.addTorrent(false, torrentFile.getPath(), torrentFile.getPath());
        // once the engine has checked the files, the first is downloaded
        await(() -> torrent() != null && torrent().getKind() == 2 && torrent().getPosition() > 0
                && (!withSecond || torrent().isComplete()));
        torrentId = torrent().getId();
    }

    /** Writes a .torrent file of name with this info dictionary and adds it, as the add dialog does. */
    private void addInfo(Map<String, Object> info) throws Exception {
        // Reuses the name field, so callers set name before calling.
        File torrentFile = new File(app.getCacheDir(), name + ".torrent");
        Files.write(torrentFile.toPath(), EngineTestBase.bencode(Map.of("announce", "http://127.0.0.1:1/announce", "info", info)));
        // The info hash is the SHA-1 of the bencoded info dictionary. Callers pass a TreeMap
        // because bencode requires dictionary keys in sorted order.
        hash = InfoHash.of(MessageDigest.getInstance("SHA-1").digest(EngineTestBase.bencode(info)));
        handle.addTorrent(false, torrentFile.getPath(), torrentFile.getPath());
    }

    /**
     * Selects the torrent and opens its detail screen, as the torrent list does, until its rows show; the main screen
     * under it is paused and stopped, as on a device.
     */
    private TorrentDetailActivity openDetail(int rows) {
        TorrentSelector.getInstance().selectTorrentById(torrentId);
        main.pause().stop();
        detailScreen = Robolectric.buildActivity(TorrentDetailActivity.class).setup();
        TorrentDetailActivity detail = detailScreen.get();
        // Waits until the laid-out list holds exactly the expected number of rows.
        await(() -> list(detail).getChildCount() == rows);
        return detail;
    }

    private static RecyclerView list(TorrentDetailActivity detail) {
        RecyclerView list = detail.findViewById(R.id.fileRecycler);
        // Measuring at 1000 by 2000 and laying the list out by hand gives the RecyclerView a size,
        // so it creates and binds its child rows.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 2000);
        return list;
    }

    /** The row showing name, once it is bound. */
    private View row(TorrentDetailActivity detail, String name) {
        // A one-element array lets the lambda record the match, because lambdas capture only
        // effectively final locals; if several rows match, the last one wins.
        View[] found = new View[1];
        await(() -> {
            RecyclerView list = list(detail);
            for (int i = 0; i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                if (name.equals(((TextView) row.findViewById(R.id.item_name)).getText().toString())) found[0] = row;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** A tap on a control of the screen (the popup menu's entries are handed the same way). */
    private static void tap(TorrentDetailActivity detail, int id) {
        // A bare view carrying only the id is passed to the activity's onClick, so the id alone
        // selects the action and the real control or menu item is never looked up.
        View control = new View(detail);
        control.setId(id);
        detail.onClick(control);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * index is the file's position within the torrent, read through the same reference-counted
     * database as torrent.
     */
    private FileEntry file(int index) {
        TorrentDatabase db = TorrentDatabase.getInstance();
        try {
            return db.fileTable.findFile(torrentId, index);
        } finally {
            db.decRefCount();
        }
    }

    @Test
    public void showsTheFileTreeWithSizes() throws Exception {
        addAlbum(true);
        // The root shows two rows: a.txt and the folder sub.
        TorrentDetailActivity detail = openDetail(2);
        assertEquals(name, text(detail, R.id.titleText));
        String size = ((TextView) row(detail, "a.txt").findViewById(R.id.item_status)).getText().toString();
        // a.txt is 16484 bytes, so its size text is expected to contain "16".
        assertTrue(size, size.contains("16"));
        assertNotNull(row(detail, "sub"));
    }

    @Test
    public void aFolderEntryOpensTheFolderAndBackGoesUpToTheRootThenCloses() throws Exception {
        addAlbum(true);
        TorrentDetailActivity detail = openDetail(2);
        // Clears earlier started activities, so the null check below sees only what opening the
        // folders started.
        shadowOf(app).clearNextStartedActivities();
        row(detail, "sub").performClick();
        // "sub" holds only the folder "in": it shows as a list to open, not as a file
        await(() -> row(detail, "in") != null && list(detail).isShown());
        row(detail, "in").performClick();
        await(() -> list(detail).getChildCount() == 1 && row(detail, "b.bin") != null);
        // Opening folders must not start any activity.
        assertNull(shadowOf(app).getNextStartedActivity());

        // back (the system's, then the title bar's) shows the outer folder with its title, then the root
        detail.onBackPressed();
        await(() -> row(detail, "in") != null && text(detail, R.id.titleText).equals("sub"));
        tap(detail, R.id.backButton);
        await(() -> list(detail).getChildCount() == 2 && text(detail, R.id.titleText).equals(name));
        assertFalse(detail.isFinishing());
        detail.onBackPressed();
        assertTrue(detail.isFinishing());
    }

    @Test
    public void excludingAFileAndIncludingItAgainReachEngineAndDatabase() throws Exception {
        addAlbum(false);
        TorrentDetailActivity detail = openDetail(2);
        row(detail, "sub").performClick();
        row(detail, "in").performClick();
        await(() -> list(detail).getChildCount() == 1 && row(detail, "b.bin") != null);
        View footer = detail.findViewById(R.id.selectionLayout);

        // long press selects the file; "Don't download" removes it from the download
        row(detail, "b.bin").performLongClick();
        await(() -> footer.isShown());
        assertEquals("1 file selected", text(detail, R.id.selectionCount));
        shadowOf(Looper.getMainLooper()).idle();
        // The fragment container must begin at or below the bottom of the selection bar, so the
        // bar does not cover the list.
        assertTrue(detail.findViewById(R.id.fragmentContainer).getTop() >= detail.findViewById(R.id.selectionBar).getBottom());
        detail.findViewById(R.id.selectAllButton).performClick();
        // For the second file, b.bin, the engine's included flag must clear and the database rank
        // must become 0.
        await(() -> !NativeBridge.getFileDesc(hash, 1, true).mIncluded && file(1).getRank() == 0);

        // and "Download" starts it again
        row(detail, "b.bin").performLongClick();
        await(() -> footer.isShown());
        detail.findViewById(R.id.deselectAllButton).performClick();
        // Including the file again restores the flag and sets its rank to 1.
        await(() -> NativeBridge.getFileDesc(hash, 1, true).mIncluded && file(1).getRank() == 1);
    }

    /** Back on the screen in selection mode, the selection bar shows and the title bar stays hidden. */
    @Test
    public void selectionModeKeepsTheTitleBarHiddenOnResume() throws Exception {
        addAlbum(true);
        TorrentDetailActivity detail = openDetail(2);
        row(detail, "a.txt").performLongClick();
        await(() -> detail.findViewById(R.id.selectionBar).isShown());
        // Takes the detail screen through pause, stop, restart, start and resume, as when the user
        // leaves and comes back.
        detailScreen.pause().stop().restart().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(detail.findViewById(R.id.selectionBar).isShown());
        assertFalse(detail.findViewById(R.id.titleBar).isShown());
    }

    @Test
    public void theInfoScreenShowsNameHashSizeAndSavePath() throws Exception {
        addAlbum(true);
        TorrentDetailActivity detail = openDetail(2);
        tap(detail, R.id.menuInfo);
        Intent started = shadowOf(detail).getNextStartedActivity();
        assertEquals(TorrentDetailInfoActivity.class.getName(), started.getComponent().getClassName());
        TorrentDetailInfoActivity info = Robolectric.buildActivity(TorrentDetailInfoActivity.class, started).setup().get();
        await(() -> text(info, R.id.detailName).equals(name));
        assertEquals(hash.toString(), text(info, R.id.detailHash));
        // 16484 + 3000 = 19484 bytes, so the size text is expected to contain "19".
        assertTrue(text(info, R.id.detailSize).contains("19"));
        assertEquals(root.getPath(), text(info, R.id.detailAdded));
    }

    @Test
    public void movingPutsTheFilesInTheChosenFolder() throws Exception {
        addAlbum(true);
        TorrentDetailActivity detail = openDetail(2);
        tap(detail, R.id.menuMove);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        File target = new File(DownloadFolders.getDownloadsDir(app), "moved");
        assertTrue(target.mkdirs());
        // The dialog's view tree is searched for the folder navigator, so the test can set the
        // target folder directly instead of tapping through folders.
        DirectoryNavigatorView navigator = find(dialog.getWindow().getDecorView(), DirectoryNavigatorView.class);
        navigator.setCurrentFolder(target);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Moving puts the torrent's folder, named after the torrent, inside the chosen target.
        File moved = new File(target, name);
        // Waits until b.bin exists under the new folder and the database save path has changed;
        // only then must the old a.txt be gone.
        await(() -> new File(moved, "sub/in/b.bin").isFile() && torrent().getSavePath().equals(moved.getPath()));
        assertArrayEquals(first, Files.readAllBytes(new File(moved, "a.txt").toPath()));
        assertFalse(new File(root, "a.txt").exists());
    }

    @Test
    public void aFinishedFileOpensInAViewerThroughAUriThatServesItsBytes() throws Exception {
        // Registers a viewer for ACTION_VIEW on content URIs, so the intent resolves and the
        // screen starts it.
        ComponentName viewer = new ComponentName("viewer.app", "viewer.app.View");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("content");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(viewer);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(viewer, filter);
        addAlbum(true);
        TorrentDetailActivity detail = openDetail(2);
        row(detail, "a.txt").performClick();
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // Reading the URI through the content resolver must give back exactly a.txt's bytes.
        try (InputStream in = app.getContentResolver().openInputStream(view.getData())) {
            assertArrayEquals(first, in.readAllBytes());
        }
    }

    /** Folders x/d and y/d share a name and depth: b.bin stays under y/d. */
    @Test
    public void sameNamedFoldersUnderDifferentParentsStayApart() throws Exception {
        name = "twins" + ++count;
        // Both 4-byte files fit in one piece, so one 20-byte pieces entry covers them. No data is
        // written, so only the file rows are checked.
        Map<String, Object> info = new TreeMap<>(Map.of("name", name, "piece length", PIECE, "pieces", new byte[20],
                "files", List.of(Map.of("length", 4, "path", List.of("x", "d", "a.txt")),
                        Map.of("length", 4, "path", List.of("y", "d", "b.bin")))));
        addInfo(info);
        await(() -> torrent() != null && torrent().getKind() == 2);
        torrentId = torrent().getId();
        TorrentDatabase db = TorrentDatabase.getInstance();
        try {
            // file(1) is b.bin, and its parent is the d under y. That folder's parent must have
            // path "y", and the folder itself must have kind 1.
            FileEntry d = db.fileTable.findById(file(1).getParentId());
            assertEquals("y", db.fileTable.findById(d.getParentId()).getPath());
            assertEquals(1, d.getKind());
        } finally {
            db.decRefCount();
        }
    }

    /** The round header button of a one-file torrent of three pieces with the first on disk pauses it, then resumes it. */
    @Test
    public void theHeaderButtonOfAHalfDoneFilePausesAndResumesIt() throws Exception {
        name = "single" + ++count + ".bin";
        // Three pieces of 16384 bytes make 49152 bytes; each piece's SHA-1 is appended to pieces
        // in order.
        byte[] data = new byte[3 * PIECE];
        for (int i = 0; i < data.length; i++) data[i] = (byte) (i * 11);
        ByteArrayOutputStream pieces = new ByteArrayOutputStream();
        for (int off = 0; off < data.length; off += PIECE) {
            pieces.writeBytes(MessageDigest.getInstance("SHA-1").digest(Arrays.copyOfRange(data, off, off + PIECE)));
        }
        Map<String, Object> info = new TreeMap<>(Map.of("name", name, "length", data.length, "piece length", PIECE,
                "pieces", pieces.toByteArray()));
        // Only the first 16384 bytes go to disk, so checking finds one of the three pieces present
        // and the torrent is partly done.
        Files.write(new File(DownloadFolders.getDownloadsDir(app), name).toPath(), Arrays.copyOf(data, PIECE));
        addInfo(info);
        // Waits for a positive position, as addAlbum does, before opening the detail screen with
        // its single row.
        await(() -> torrent() != null && torrent().getPosition() > 0);
        torrentId = torrent().getId();
        TorrentDetailActivity detail = openDetail(1);
        ImageView button = detail.findViewById(R.id.playButton);
        await(button::isShown);
        button.performClick();
        // After pausing, the engine, the header text and the button's icon, identified by its
        // resource id, must all agree.
        await(() -> NativeBridge.getTorrent(hash, true).mPaused && text(detail, R.id.headerStatus).equals("Paused")
                && shadowOf(button.getDrawable()).getCreatedFromResId() == R.drawable.play_icon_light);
        button.performClick();
        await(() -> !NativeBridge.getTorrent(hash, true).mPaused
                && shadowOf(button.getDrawable()).getCreatedFromResId() == R.drawable.pause_icon_light);
    }

    /**
     * Depth-first search that returns the first view of the given type, the starting view
     * included, or null if there is none.
     */
    private static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
