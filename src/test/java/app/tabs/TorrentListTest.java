package app.tabs;

import static core.EngineTestBase.bencode;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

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
import org.robolectric.android.controller.ServiceController;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;

import app.ads.request.InfoHash;
import app.base.ResourceIds;
import app.base.ResourceIds2;
import app.base.TorrentSelector;
import app.fragments.BaseListFragment;
import app.main.MainTabs;
import app.torrent.list.BaseItemViewHolder;
import app.media2.TorrentDatabase;
import app.media2.TorrentEntity;
import app.util2.DownloadFolders;
import core.NativeBridge;
import ui.AppUtils;

/** The torrent tab as the app starts it, with torrents added to the engine stand-in through the core service. */
@RunWith(RobolectricTestRunner.class)
public class TorrentListTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final CoreServiceHandle handle = CoreServiceHandle.instance;
    private ServiceController<CoreService> service;
    private MainActivity activity;

    /** The app's start; the core service it starts and binds is created as the system would. */
    @Before
    public void start() {
        service = Robolectric.buildService(CoreService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, CoreService.class),
                new ComponentName(app, CoreService.class), service.get().onBind(new Intent()));
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            if (CoreService.class.getName().equals(started.getComponent().getClassName())) {
                service.withIntent(started).startCommand(0, 1);
            }
        }
        await(() -> service.get().isCoreStarted() && TorrentSelector.getInstance() != null);
    }

    @After
    public void stop() {
        handle.disconnect();
        if (SessionHolder.getSession() != null) {
            service.get().quit();
            await(() -> SessionHolder.getSession() == null);
        }
        service.destroy();
    }

    private static void await(BooleanSupplier condition) {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("timed out");
    }

    /** A torrent "name" of two 16 KiB files; the first is already downloaded, the second too when complete. */
    private TorrentEntity addTorrent(String name, boolean complete) throws Exception {
        byte[] data = new byte[2 * 16384];
        for (int i = 0; i < data.length; i++) data[i] = (byte) (i * 7 + name.length());
        ByteArrayOutputStream pieces = new ByteArrayOutputStream();
        for (int off = 0; off < data.length; off += 16384) {
            pieces.writeBytes(MessageDigest.getInstance("SHA-1").digest(Arrays.copyOfRange(data, off, off + 16384)));
        }
        Map<String, Object> info = new TreeMap<>();
        info.put("name", name);
        info.put("piece length", 16384);
        info.put("pieces", pieces.toByteArray());
        info.put("files", List.of(Map.of("length", 16384, "path", List.of("a.bin")),
                Map.of("length", 16384, "path", List.of("b.bin"))));
        File dir = new File(DownloadFolders.getDownloadsDir2(app), name);
        assertTrue(dir.mkdirs());
        Files.write(new File(dir, "a.bin").toPath(), Arrays.copyOf(data, 16384));
        if (complete) Files.write(new File(dir, "b.bin").toPath(), Arrays.copyOfRange(data, 16384, data.length));
        File torrentFile = new File(app.getCacheDir(), name + ".torrent");
        Files.write(torrentFile.toPath(), bencode(Map.of("announce", "http://127.0.0.1:1/announce", "info", info)));
        InfoHash hash = InfoHash.of(MessageDigest.getInstance("SHA-1").digest(bencode(info)));
        handle.addTorrent(false, torrentFile.getPath(), torrentFile.getPath());
        await(() -> row(hash) != null && row(hash).hasMetadata() && (!complete || row(hash).isComplete()));
        return row(hash);
    }

    private static TorrentEntity row(InfoHash hash) {
        TorrentDatabase db = TorrentDatabase.getInstance();
        try {
            return db.torrentTable.findTorrentByHash(hash);
        } finally {
            db.decRefCount();
        }
    }

    private static BaseListFragment page(int index) {
        return AppUtils.handlers.get(index);
    }

    /** The row of a torrent in a page's list, once the list shows it. */
    private static View rowView(int page, long torrentId) {
        RecyclerView list = page(page).requireView().findViewById(ResourceIds2.itemList);
        View[] found = new View[1];
        await(() -> {
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 1920);
            for (int i = 0; i < list.getChildCount(); i++) {
                View child = list.getChildAt(i);
                if (((BaseItemViewHolder) list.getChildViewHolder(child)).getBoundItemId() == torrentId) found[0] = child;
            }
            return found[0] != null;
        });
        return found[0];
    }

    @Test
    public void aRowShowsNameSizeAndProgressAndPausesAndResumes() throws Exception {
        TorrentEntity torrent = addTorrent("Holiday", false);
        View row = rowView(0, torrent.getId());
        assertEquals("Holiday", ((TextView) row.findViewById(ResourceIds.artist)).getText().toString());
        assertTrue(((TextView) row.findViewById(ResourceIds.size)).getText().toString().contains("32"));
        assertEquals("50%", ((TextView) row.findViewById(ResourceIds.percent)).getText().toString());

        row.findViewById(ResourceIds.status).performClick();
        await(() -> NativeBridge.getTorrent(torrent.getHash(), true).mPaused && row(torrent.getHash()).isPaused());
        rowView(0, torrent.getId()).findViewById(ResourceIds.status).performClick();
        await(() -> !NativeBridge.getTorrent(torrent.getHash(), true).mPaused && !row(torrent.getHash()).isPaused());
    }
}
