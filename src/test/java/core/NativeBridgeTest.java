/*
 * Drives the core through NativeBridge, each test starting from the running core that
 * EngineTestBase sets up. Most tests add the two-file album through addAlbum, with one or both
 * files already saved. They then act on it and wait for the matching listener event before reading
 * state back with getTorrent or getFileDesc.
 */
package core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.brinodex.btlib.model.FileDesc;
import com.brinodex.btlib.model.Torrent;
import com.brinodex.btlib.session.SessionHolder;

import app.ads.request.InfoHash;
import app.ads.request.TorrentStatus;
import app.base.PartReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/** The engine stand-in (stubs/native) driven through NativeBridge as the services drive it. */
@RunWith(RobolectricTestRunner.class)
public class NativeBridgeTest extends EngineTestBase {
    @Test
    public void startsAndStopsTheCore() throws Exception {
        assertNotNull(SessionHolder.getSession());
        assertEquals(0, NativeBridge.getTorrentCount());
        // Stopping is checked by event order: ready, then terminated, then stop. After that the
        // holder has no session.
        NativeBridge.stopCore();
        await("ready");
        await("terminated");
        await("stop");
        assertNull(SessionHolder.getSession());
    }

    @Test
    public void addsAMagnetWithItsHashAndName() throws Exception {
        // The hash is given in lower case and the name with a plus sign. The test expects the hash
        // back in upper case and the plus decoded to a space.
        String magnet = "magnet:?xt=urn:btih:" + MAGNET_HASH.toLowerCase() + "&dn=Some+Film&tr=udp%3A%2F%2F127.0.0.1%3A1";
        assertEquals(0, NativeBridge.addTorrent(7, null, magnet, saveDir.getPath(), false, false));
        await("added " + MAGNET_HASH + " 7");
        // Index 0 is used because this torrent is the only one.
        Torrent torrent = NativeBridge.getTorrent(0, true);
        assertEquals(MAGNET_HASH, torrent.mTorrentHash.toString());
        assertEquals("Some Film", torrent.mName);
        assertFalse(torrent.mMetadataResolved);
        assertEquals(TorrentStatus.DOWNLOADING_METADATA, torrent.mState);
        // The rebuilt link must equal the one given, except that %20 takes the place of the plus.
        assertEquals(magnet.replace("+", "%20"), NativeBridge.getMagnetLink(torrent.mTorrentHash));
    }

    @Test
    public void addsATorrentFileWhoseDataIsAlreadySaved() throws Exception {
        // Both files are on disk, so the check finds every piece and the torrent seeds.
        InfoHash hash = addAlbum(1, true, true);
        Torrent torrent = NativeBridge.getTorrent(hash, true);
        assertTrue(torrent.mMetadataResolved);
        assertEquals(new File(saveDir, "album").getPath(), torrent.mPath);
        assertArrayEquals(new long[] {first.length, second.length}, torrent.mFileProgress);
        assertEquals(TorrentStatus.SEEDING, torrent.mState);
        FileDesc desc = NativeBridge.getFileDesc(hash, 1, false);
        assertEquals("sub/in/b.bin", desc.mPathName);
        // b.bin starts at byte 32768, which is the start of piece 2.
        assertEquals(2, desc.mFirstPiece);
    }

    @Test
    public void pausesAndResumesATorrent() throws Exception {
        InfoHash hash = addAlbum(1, true, true);
        NativeBridge.pauseTorrent(hash);
        await("updated " + hash);
        // Each state change is followed by an updated event, which is awaited before mPaused is
        // read.
        assertTrue(NativeBridge.getTorrent(hash, false).mPaused);
        NativeBridge.resumeTorrent(hash);
        await("updated " + hash);
        assertFalse(NativeBridge.getTorrent(hash, false).mPaused);
    }

    @Test
    public void movesATorrentToAnotherFolder() throws Exception {
        InfoHash hash = addAlbum(1, true, true);
        File target = tmp.newFolder("moved");
        assertTrue(NativeBridge.moveFileStorage(hash, target.getPath()));
        await("moved " + hash);
        // The data must be found under the target folder and gone from the old one, and mFolder
        // must report the new folder.
        assertArrayEquals(second, Files.readAllBytes(new File(target, "album/sub/in/b.bin").toPath()));
        assertFalse(new File(saveDir, "album").exists());
        assertEquals(target.getPath(), NativeBridge.getTorrent(hash, true).mFolder);
    }

    @Test
    public void excludingTheMissingFileFinishesTheTorrent() throws Exception {
        // b.bin is not on disk, so the torrent stays downloading until that file is excluded.
        InfoHash hash = addAlbum(1, true, false);
        assertEquals(TorrentStatus.DOWNLOADING, NativeBridge.getTorrent(hash, true).mState);
        // Passing false for file index 1 excludes b.bin. Everything left is complete, so the state
        // becomes finished. Passing true includes it again, and the state goes back to
        // downloading.
        NativeBridge.updateFilePriorities(hash, new int[] {1}, false);
        await("updated " + hash);
        assertEquals(TorrentStatus.FINISHED, NativeBridge.getTorrent(hash, false).mState);
        assertFalse(NativeBridge.getFileDesc(hash, 1, true).mIncluded);
        // With b.bin excluded, only the extension of a.txt is reported.
        assertArrayEquals(new String[] {"txt"}, NativeBridge.getFileExtensions(hash));
        NativeBridge.updateFilePriorities(hash, new int[] {1}, true);
        await("updated " + hash);
        assertEquals(TorrentStatus.DOWNLOADING, NativeBridge.getTorrent(hash, false).mState);
    }

    @Test
    public void readsTheFirstPieceFromTheFile() throws Exception {
        InfoHash hash = addAlbum(1, true, false);
        byte[] buffer = new byte[100];
        PartReader reader = new PartReader(hash, "test");
        // readPart takes 100 bytes from offset 1000 of a.txt, and the pattern in first lets them
        // be checked byte for byte.
        assertEquals(100, reader.readPart(NativeBridge.getFileDesc(hash, 0, false), 1000, buffer, 0, 100));
        assertArrayEquals(Arrays.copyOfRange(first, 1000, 1100), buffer);
        byte[] piece = new byte[PIECE];
        // nativeRead works by piece index. Piece 0 is the first 16384 bytes of a.txt.
        assertEquals(PIECE, NativeBridge.nativeRead(hash, 0, piece, 0, PIECE));
        assertArrayEquals(Arrays.copyOf(first, PIECE), piece);
        // the third piece is the missing b.bin, so it is not there yet
        assertEquals(-4, NativeBridge.nativeRead(hash, 2, piece, 0, PIECE));
    }

    @Test
    public void removesATorrentWithItsData() throws Exception {
        InfoHash hash = addAlbum(1, true, true);
        // Passing true removes the data as well, checked by the album folder being gone.
        NativeBridge.removeTorrent(hash, true);
        await("removed " + hash);
        assertEquals(0, NativeBridge.getTorrentCount());
        assertFalse(new File(saveDir, "album").exists());
    }

    @Test
    public void aReAddWithoutAFolderAfterARestartFindsTheSavedOne() throws Exception {
        InfoHash hash = addAlbum(1, true, true);
        // b.bin is excluded before the restart to check that its priority survives in the data
        // folder.
        NativeBridge.updateFilePriorities(hash, new int[] {1}, false);
        stopCore();
        startCore(dataDir);
        // Re-added with the known hash, the saved .torrent and a null save folder. Both the folder
        // and the exclusion must come back from the data folder.
        NativeBridge.addTorrent(2, hash, new File(tmp.getRoot(), "album1.torrent").getPath(), null, true, false);
        await("added " + hash + " 2");
        await("checked " + hash);
        Torrent torrent = NativeBridge.getTorrent(hash, true);
        assertEquals(saveDir.getPath(), torrent.mFolder);
        assertEquals(TorrentStatus.SEEDING, torrent.mState);
        assertFalse(NativeBridge.getFileDesc(hash, 1, false).mIncluded);
    }

    @Test
    public void aBadMagnetOrAMissingFileFailsToAdd() throws Exception {
        // An invalid hash in a magnet and a path with no file each give addFailed with their own
        // user data, 1 and 2.
        NativeBridge.addTorrent(1, null, "magnet:?xt=urn:btih:xyz", saveDir.getPath(), false, false);
        await("addFailed 1");
        NativeBridge.addTorrent(2, null, new File(tmp.getRoot(), "none.torrent").getPath(), saveDir.getPath(), false, false);
        await("addFailed 2");
    }
}
