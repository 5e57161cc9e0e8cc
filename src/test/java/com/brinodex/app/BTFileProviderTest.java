/*
 * Checks that BTFileProvider serves a file from the app's files folder through a content URI that
 * other apps can read. Each test sets AppInfoHolder with the package name and writes a file under
 * Torrent. It then builds the URI with getContentUri and works only through the content resolver.
 * The first test reads size and name with an explicit projection, checks the MIME type and reads
 * all 3000 bytes back. The second passes a null projection and still expects both columns.
 */
package com.brinodex.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import app.util2.AppInfoHolder;

@RunWith(RobolectricTestRunner.class)
public class BTFileProviderTest {
    @Test
    public void servesAFinishedFilesNameSizeAndBytes() throws Exception {
        // what the application class does at start: its package name is the provider's token
        AppInfoHolder.setInfo(RuntimeEnvironment.getApplication().getPackageName(), 1, "1.0.0", "1.0.0", false);
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Torrent/clip.mp4");
        assertTrue(file.getParentFile().mkdirs());
        byte[] data = new byte[3000];
        // i * 31 truncated to a byte gives a varied pattern, for example i = 9 gives 279, stored
        // as 23. A reordered or short read then fails the comparison.
        for (int i = 0; i < data.length; i++) data[i] = (byte) (i * 31);
        Files.write(file.toPath(), data);

        // An external viewer gets this URI and reads it through its content resolver.
        Uri uri = BTFileProvider.getContentUri(file.getAbsolutePath());
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        try (Cursor cursor = resolver.query(uri, new String[]{OpenableColumns.SIZE, OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals(3000L, cursor.getLong(cursor.getColumnIndexOrThrow(OpenableColumns.SIZE)));
            assertEquals("clip.mp4", cursor.getString(cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)));
        }
        // The MIME type is expected to follow the .mp4 extension.
        assertEquals("video/mp4", resolver.getType(uri));
        ByteArrayOutputStream read = new ByteArrayOutputStream();
        try (InputStream in = resolver.openInputStream(uri)) {
            byte[] buffer = new byte[1024];
            // Reads of 1024, 1024 and 952 bytes cover the 3000, and the loop stops when read
            // returns -1 at the end.
            for (int n; (n = in.read(buffer)) > 0; ) read.write(buffer, 0, n);
        }
        assertArrayEquals(data, read.toByteArray());
    }

    @Test
    public void aQueryWithoutProjectionGivesNameAndSize() throws Exception {
        AppInfoHolder.setInfo(RuntimeEnvironment.getApplication().getPackageName(), 1, "1.0.0", "1.0.0", false);
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Torrent/notes.txt");
        assertTrue(file.getParentFile().mkdirs());
        // Ten zero bytes, so the reported size must be 10.
        Files.write(file.toPath(), new byte[10]);

        // a viewer that asks for all columns passes no projection
        Uri uri = BTFileProvider.getContentUri(file.getAbsolutePath());
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals(10L, cursor.getLong(cursor.getColumnIndexOrThrow(OpenableColumns.SIZE)));
            assertEquals("notes.txt", cursor.getString(cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)));
        }
    }
}
