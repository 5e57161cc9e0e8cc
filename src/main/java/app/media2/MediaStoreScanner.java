/*
 * Copies the device's MediaStore audio list into the media table under the AUDIO section, and
 * removes MediaStore entries whose files no longer exist. scan is the entry point: it acquires a
 * content provider client for the external audio URI, runs reloadAudio with it and then releases
 * it. The client field is the state these methods share, so queryAudio and applyOperations work
 * only between acquireClient and releaseClient. reloadAudio inserts rows for unknown tracks inside
 * one DbTransaction2, and only after a successful commit does it send batched deletes for the
 * missing files.
 */
package app.media2;

import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.ads.request.FileType;
import app.ads.request.FileUtils;
import app.ads.request.Logger2;
import app.ads.request.MediaType2;
import app.ads.request.Taggable;

import java.util.ArrayList;
import java.util.HashSet;

class MediaStoreScanner implements Taggable {
    /**
     * Projection for the audio query. CursorReader reads some of these columns by name, so
     * removing one breaks the lookups in reloadAudio.
     */
    private static final String[] audioColumns = new String[]{
            "_id", "title", "_data", "track", "artist", "album", "album_id", "duration", "_size",
            "year", "mime_type"
    };
    /**
     * Set between acquireClient and releaseClient, and null outside that span.
     */
    private ContentProviderClient client;
    private static final String musicDir = Environment.DIRECTORY_MUSIC;
    private static final String downloadsDir = Environment.DIRECTORY_DOWNLOADS;
    private static final Uri audioUri;
    @Nullable
    private final ContentResolver resolver;

    private MediaStoreScanner(@NonNull Context context) {
        resolver = context.getContentResolver();
    }

    /**
     * Returns false when there is no resolver or the provider cannot be acquired; a client left
     * from an earlier call is reused.
     */
    private boolean acquireClient() {
        boolean available;
        available = resolver != null;
        if (available && client == null) {
            client = resolver.acquireContentProviderClient(audioUri);
            if (client == null)
                return false;
        }
        return available;
    }

    /**
     * Sends the whole batch in one applyBatch call and clears the list even if the call throws, so
     * failed deletions are not retried during this scan.
     */
    private void applyOperations(@NonNull ArrayList<ContentProviderOperation> operations) {
        if (!operations.isEmpty()) {
            logInfo("cleaning up " + operations.size() + " orphaned local audios");
            try {
                client.applyBatch(operations);
            } catch (Exception exception) {
                logException(exception);
            }
            operations.clear();
        }
    }

    @Nullable
    private Cursor queryAudio(@Nullable String selection) {
        try {
            Cursor cursor = client.query(audioUri, audioColumns, selection, null, "title COLLATE NOCASE ASC");
            return cursor;
        } catch (Exception exception) {
            logError(exception);
            return null;
        }
    }

    @Nullable
    private Cursor queryAllAudio() {
        return queryAudio(null);
    }

    /**
     * The client is released only if it was acquired, and reloadAudio's result is returned.
     * checkExisting turns on the file-existence check and the cleanup of missing entries.
     */
    static boolean scan(@NonNull Context context, @NonNull TorrentDatabase database, boolean checkExisting) {
        MediaStoreScanner scanner = new MediaStoreScanner(context);
        boolean scanned = scanner.acquireClient();
        if (scanned) {
            scanned = scanner.reloadAudio(context, database, checkExisting);
            scanner.releaseClient();
        }
        return scanned;
    }

    private void releaseClient() {
        // Below API 24 the client's own release() is used. The field is cleared so a later
        // acquireClient gets a fresh client.
        if (client != null) {
            if (Build.VERSION.SDK_INT < 24)
                client.release();
            else
                ProviderClientUtil.release(client);
            client = null;
        }
    }

    private boolean reloadAudio(@NonNull Context context, @NonNull TorrentDatabase database, boolean checkExisting) {
        HashSet<Long> missingIds = new HashSet<>();
        int added = 0;
        int tracked = 0;
        boolean success;
        // Without an AUDIO section there is nothing to attach rows to, so the scan fails before
        // querying.
        MediaSection mediaSection = database.mediaLibTable.sectionFor(MediaType2.AUDIO);
        if (mediaSection == null) {
            success = false;
        } else {
            long lib = mediaSection.getId();
            DbTransaction2 transaction = new DbTransaction2(database);
            Cursor[] cursor = {queryAllAudio()};
            for (int k1 = 0; k1 < 1; k1++) {
                Cursor cursor1 = cursor[k1];
                if (cursor1 == null) {
                    transaction.rollback();
                    continue;
                }
                try {
                    // An empty MediaStore list leaves the transaction with nothing inserted.
                    if (!CursorReader.moveToFirst(cursor1)) {
                        continue;
                    }
                    do {
                        long mediaId = CursorReader.getId(cursor1);
                        String path = CursorReader.getPath(cursor1);
                        if (checkExisting && !FileUtils.fileExists(path)) {
                            // file is gone, remember the media store row for cleanup
                            missingIds.add(mediaId);
                            continue;
                        }

                        String album = CursorReader.getString(cursor1, "album");
                        long album_id = CursorReader.getLong(cursor1, "album_id");
                        int track = CursorReader.getTrack(cursor1);
                        String artist = CursorReader.getString(cursor1, "artist");
                        // Looks up an existing row first by MediaStore id, then by path; a media
                        // id of 0 skips the first lookup. A track found either way is neither
                        // inserted again nor updated.
                        MediaEntity existing = mediaId == 0L ? null : database.mediaTable.findByParentAndMedia(lib, mediaId);
                        if (existing == null) {
                            existing = database.mediaTable.findByParentAndPath(lib, path);
                        }

                        if (existing == null) {
                            // MediaStore gives the duration in milliseconds, and it is stored as
                            // whole seconds, so 215400 becomes 215.
                            int duration = (int) (CursorReader.getLong(cursor1, "duration") / 1000L);
                            String extension = FileType.getExtensionLower(path);
                            long size = CursorReader.getLong(cursor1, "_size");
                            String title = CursorReader.getTitle(cursor1);
                            String mimeType = CursorReader.getMimeType(cursor1);
                            int year = (int) CursorReader.getLong(cursor1, "year");
                            MediaEntity mediaEntity = new MediaEntity(false, lib, mediaId,
                                    null, null, 0, path, null, extension, mimeType, title,
                                    0, duration, size, album,
                                    album_id, year, artist, track, 0, null);
                            long rowId = transaction.insert(mediaEntity);
                            if (rowId == 0L) {
                                // stop scanning once a row cannot be added
                                break;
                            }
                            added++;
                        }
                        // tracked counts both tracks that were already known and newly added ones.
                        tracked++;
                    } while (CursorReader.moveToNext(cursor1));
                } catch (Exception ex) {
                    logError(ex);
                    transaction.rollback();
                } finally {
                    cursor1.close();
                }
            }
            // The scan's result is the commit's result, even when a failed insert ended the loop
            // early.
            success = transaction.commit();
        }
        if (success) {
            logInfo("reloaded, tracking " + tracked + " local audios, " + added + " added, 0 deleted, 0 updated");
            // Deletions run only after a successful commit, and only when checkExisting found
            // missing files.
            if (!missingIds.isEmpty()) {
                ArrayList<ContentProviderOperation> operations = new ArrayList<>();
                for (long mediaId : missingIds) {
                    Uri uri = ContentUris.withAppendedId(audioUri, mediaId);
                    ContentProviderOperation.Builder builder;
                    if (uri == null) {
                        builder = null;
                    } else {
                        builder = ContentProviderOperation.newDelete(uri);
                    }
                    ContentProviderOperation operation = builder == null ? null : builder.build();
                    if (operation != null) {
                        operations.add(operation);
                        // A batch is sent once it holds 21 operations, and the remainder is sent
                        // after the loop. For example, 50 missing ids give batches of 21, 21 and
                        // 8.
                        if (operations.size() > 20) {
                            applyOperations(operations);
                        }
                    }
                }
                applyOperations(operations);
            }
        } else {
            logWarning("failed to reload audios");
        }
        return success;
    }

    public void logError(Throwable throwable) {
        Logger2.logErrorThrowable(this, throwable);
    }

    public void logWarning(String message) {
        Logger2.logWarn(this, message);
    }

    public void logException(Throwable throwable) {
        Logger2.logWarnThrowable(this, throwable);
    }

    public void logInfo(String message) {
        Logger2.logDebug(this, message);
    }

    @Override
    public String tag() {
        return Logger2.tagOf(this);
    }

    static {
        audioUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
    }

}
