/*
 * Checks that a save task copies a torrent's finished files from its save folder into a document
 * tree, keeping the "Album" folder and the "sub" subfolder. FolderProvider answers the document
 * calls the task makes by mapping each document id onto a real file next to a static root folder.
 * It answers queries for one document or its children, creates files and folders through call, and
 * opens file descriptors. The test writes two files to disk and records the torrent and its file
 * list in one database transaction. It then runs the task on the tree URI and idles the main
 * looper until the progress dialog shows the saved message.
 */
package app.torrent.task;

import app.media2.TestDatabases;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.brinodex.app.R;

import app.ads.request.InfoHash;
import app.media2.DbTransaction2;
import app.media2.TorrentDatabase;
import app.media2.TorrentEntity;
import app.media2.TorrentFileList;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Saving a torrent's finished files out to a document tree the user picked. */
@RunWith(RobolectricTestRunner.class)
public class SaveTorrentFilesTaskTest {
    private static final String AUTHORITY = "test.documents";
    private static final InfoHash HASH = InfoHash.fromHexString("0123456789abcdef0123456789abcdef01234567");

    /** A document tree over a plain folder; document ids are paths below its parent, the tree's root id "tree". */
    public static class FolderProvider extends ContentProvider {
        /**
         * Static because Robolectric creates the provider instance itself from the class, so the
         * test must set the folder before registering the provider. Ids resolve against this
         * folder's parent, so the id "tree" names the folder itself.
         */
        static File root;

        /**
         * Ids are relative paths under the root's parent. With the root at cache/tree, the id
         * "tree/Album/a.txt" resolves to cache/tree/Album/a.txt.
         */
        private static File file(String id) {
            return new File(root.getParentFile(), id);
        }

        /**
         * Every row carries both the write flag and the create-in-directory flag. Folders get the
         * directory MIME type and every other file a generic binary type.
         */
        private static void addRow(MatrixCursor cursor, String id) {
            File f = file(id);
            cursor.newRow().add(Document.COLUMN_DOCUMENT_ID, id)
                    .add(Document.COLUMN_DISPLAY_NAME, f.getName())
                    .add(Document.COLUMN_MIME_TYPE, f.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream")
                    .add(Document.COLUMN_FLAGS, Document.FLAG_SUPPORTS_WRITE | Document.FLAG_DIR_SUPPORTS_CREATE);
        }

        @Override public boolean onCreate() { return true; }

        /**
         * A URI ending in "children" lists the directory named by its document id. Any other URI
         * returns one row for an existing file, or an empty cursor when the file is missing.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(projection);
            String id = DocumentsContract.getDocumentId(uri);
            if ("children".equals(uri.getLastPathSegment())) {
                // File.list returns null for a plain file, a missing path or an I/O error, and the
                // loop reads that as no children.
                String[] names = file(id).list();
                // Each child id is the parent id, a slash and the name, the same form file()
                // resolves.
                for (String name : names == null ? new String[0] : names) addRow(cursor, id + "/" + name);
            } else if (file(id).exists()) {
                addRow(cursor, id);
            }
            return cursor;
        }

        /**
         * The method name is ignored. The child id is built from the parent URI's document id and
         * the requested display name. The directory MIME type makes a folder and any other type an
         * empty file. If the name already exists, mkdir or createNewFile returns false, so the
         * bundle carries a null URI.
         */
        @Override public Bundle call(String method, String arg, Bundle extras) {
            Uri parent = extras.getParcelable(DocumentsContract.EXTRA_URI);
            String id = DocumentsContract.getDocumentId(parent) + "/" + extras.getString(Document.COLUMN_DISPLAY_NAME);
            try {
                boolean made = Document.MIME_TYPE_DIR.equals(extras.getString(Document.COLUMN_MIME_TYPE))
                        ? file(id).mkdir() : file(id).createNewFile();
                Bundle out = new Bundle();
                out.putParcelable(DocumentsContract.EXTRA_URI, made ? DocumentsContract.buildDocumentUriUsingTree(parent, id) : null);
                return out;
            } catch (IOException e) {
                // call cannot throw checked exceptions, so a failed file creation surfaces as an
                // unchecked one.
                throw new IllegalStateException(e);
            }
        }

        /**
         * The caller's mode string, such as "w", is parsed into descriptor flags. A path that
         * cannot be opened throws FileNotFoundException.
         */
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(file(DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.parseMode(mode));
        }

        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @After
    public void close() {
        // Runs after each test whether its assertions passed or failed.
        TestDatabases.closeAll();
    }

    @Test
    public void savesTheChosenFilesUnderTheTorrentsFolderInTheTree() throws Exception {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // Save folder holding the torrent's data. The test later expects the copies under an
        // "Album" folder in the tree.
        File saveDir = new File(activity.getCacheDir(), "downloads/Album");
        assertTrue(new File(saveDir, "sub").mkdirs());
        byte[] a = "first file".getBytes(), b = "second".getBytes();
        Files.write(new File(saveDir, "a.txt").toPath(), a);
        Files.write(new File(saveDir, "sub/b.txt").toPath(), b);
        // The tree root sits in the same cache folder, so the id "tree" resolves to it through its
        // parent.
        FolderProvider.root = new File(activity.getCacheDir(), "tree");
        assertTrue(FolderProvider.root.mkdirs());
        // Registers the provider under AUTHORITY, so resolver calls on tree URIs reach
        // FolderProvider.
        Robolectric.setupContentProvider(FolderProvider.class, AUTHORITY);

        TorrentDatabase db = TorrentDatabase.open(activity, false, false);
        TorrentEntity torrent = new TorrentEntity(false, null, "magnet:?xt=urn:btih:" + HASH, saveDir.getPath(), true, null);
        torrent.setHash(HASH);
        torrent.setName("Album");
        DbTransaction2 trn = db.newTransaction();
        assertTrue(trn.insert(torrent) > 0);
        // Each entry gives a path relative to the save folder and the file's byte length twice, 10
        // for "first file" and 6 for "second". The other fields are passed as written.
        TorrentFileList[] files = TorrentFileList.parse("{\"files\": [\"" + HASH + "\", ["
                + "[\"a.txt\", " + a.length + ", " + a.length + ", 1, 0, 0, false, 0, 0, 1, 0, 0],"
                + "[\"sub/b.txt\", " + b.length + ", " + b.length + ", 1, 0, 0, false, 0, 0, 1, 0, 0]]]}");
        // The same list goes to every save call in this transaction.
        ArrayList<Long> folderIds = new ArrayList<>();
        for (TorrentFileList file : files) assertTrue(file.save(db, trn, torrent, folderIds, true));
        assertTrue(trn.commit());
        // Read after the commit and copied into a new list. These ids choose which files the task
        // copies.
        List<Long> ids = new ArrayList<>(db.fileTable.getFileIds(torrent.getId()));
        db.decRefCount();

        // Tree URI whose root document id "tree" resolves to FolderProvider.root.
        Uri tree = DocumentsContract.buildTreeDocumentUri(AUTHORITY, "tree");
        new SaveTorrentFilesTask(activity, tree, torrent.getId(), ids).execute();
        // the progress dialog ends on the saved message
        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.progressMessage);
        // Polls up to 250 times, 20 ms apart, about 5 seconds in all. Each pass idles the main
        // looper so posted dialog updates are applied.
        for (int i = 0; i < 250 && !"The files were saved".contentEquals(message.getText()); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertEquals("The files were saved", message.getText().toString());
        // The nested path confirms the subfolder was created inside the Album folder before the
        // file was written.
        File saved = new File(FolderProvider.root, "Album/sub/b.txt");
        assertArrayEquals(a, Files.readAllBytes(new File(FolderProvider.root, "Album/a.txt").toPath()));
        assertArrayEquals(b, Files.readAllBytes(saved.toPath()));
    }
}
