/*
 * Robolectric tests of TorrentDataSource, built through its factory, reading file 0 of an album
 * that EngineTestBase adds. Each test opens a DataSpec, reads in 4096-byte chunks until
 * RESULT_END_OF_INPUT, and compares the result with the matching range of first from
 * EngineTestBase.
 */
package com.brinodex.app.playerservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.net.Uri;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;

import app.ads.request.InfoHash;

import core.EngineTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.util.Arrays;

/** The internal player's source: ExoPlayer reads a torrent file of the engine stand-in through it. */
@RunWith(RobolectricTestRunner.class)
public class TorrentDataSourceTest extends EngineTestBase {

    /**
     * The factory gets no-op listeners and null for its fourth argument; hash and index pick the
     * only file this source will open.
     */
    private DataSource source(InfoHash hash, int index) {
        return new TorrentDataSource.TorrentDataSourceFactory(
                (h, i, state, since, duration) -> { }, hash, index, null, () -> { }).createDataSource();
    }

    @Test
    public void readsTheFileFromTheRequestedOffset() throws Exception {
        InfoHash hash = addAlbum(1, true, false);
        DataSource source = source(hash, 0);
        Uri uri = TorrentDataSource.buildUri(hash, 0);
        // open returns the bytes left from the position, here first.length minus 100.
        assertEquals(first.length - 100, source.open(new DataSpec.Builder().setUri(uri).setPosition(100).build()));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // read returns how many bytes it filled, which may be fewer than the buffer, until
        // RESULT_END_OF_INPUT.
        for (int n; (n = source.read(buffer, 0, buffer.length)) != C.RESULT_END_OF_INPUT; ) out.write(buffer, 0, n);
        source.close();
        assertArrayEquals(Arrays.copyOfRange(first, 100, first.length), out.toByteArray());
        // another file's uri is refused
        assertThrows(FileNotFoundException.class,
                () -> source.open(new DataSpec(TorrentDataSource.buildUri(hash, 1))));
    }

    @Test
    public void readsNoFurtherThanTheRequestedLength() throws Exception {
        InfoHash hash = addAlbum(1, true, false);
        DataSource source = source(hash, 0);
        Uri uri = TorrentDataSource.buildUri(hash, 0);
        // Position 100 with length 50 makes open return 50 and the reads stop at byte 150.
        assertEquals(50, source.open(new DataSpec.Builder().setUri(uri).setPosition(100).setLength(50).build()));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = source.read(buffer, 0, buffer.length)) != C.RESULT_END_OF_INPUT; ) out.write(buffer, 0, n);
        source.close();
        assertArrayEquals(Arrays.copyOfRange(first, 100, 150), out.toByteArray());
    }
}
