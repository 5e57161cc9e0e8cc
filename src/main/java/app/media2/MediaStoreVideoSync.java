/*
 * Mirrors MediaStore videos into the app's media table and removes MediaStore entries whose files
 * no longer exist. syncVideos is the entry point: it creates an instance, acquires a
 * ContentProviderClient for the external video URI, runs reloadVideos and then releases the
 * client. queryVideos and flushOperations use the client field directly, so they may only run
 * between a successful acquireClient and releaseClient. reloadVideos matches each MediaStore row
 * to a stored entity by MediaStore id or by path, inserts unmatched rows inside one DbTransaction2
 * and commits. Only after a successful commit does it delete the stale MediaStore rows, in
 * batches.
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

class MediaStoreVideoSync implements Taggable {

    /**
     * Used for the provider client, the query and the per-item delete URIs, so every operation
     * targets the same table.
     */
    private final static Uri videoUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;

    /**
     * The trailing numbers give each column's index in the projection, in the order the query
     * requests them.
     */
    private final static String[] projection = new String[]{
            //BaseColumns
            MediaStore.MediaColumns._ID, //0
            //MediaColumns
            MediaStore.MediaColumns.TITLE, //1
            MediaStore.MediaColumns.MIME_TYPE, //2
            MediaStore.MediaColumns.DATA, //3
            //VideoColumns
            MediaStore.Video.VideoColumns.DURATION, //4
            MediaStore.Video.VideoColumns.BOOKMARK, //5
            MediaStore.Video.VideoColumns.SIZE, //6
            MediaStore.Video.VideoColumns.ALBUM, //7
            MediaStore.Video.VideoColumns.ARTIST, //8
            MediaStore.Video.VideoColumns.TAGS, //9
    };

    private final static String downloadsDirectory = Environment.DIRECTORY_DOWNLOADS;
    private final static String moviesDirectory = Environment.DIRECTORY_MOVIES;

    @Nullable
    private final ContentResolver resolver;

    private ContentProviderClient client;

    MediaStoreVideoSync(@NonNull Context context) {
        super();
        resolver = context.getContentResolver();
    }

    @Override
    public String tag() {
        return Logger2.tagOf(this);
    }

    public void logInfo(String text) {
        Logger2.logDebug(this, text);
    }

    public void logError(Throwable error) {
        Logger2.logErrorThrowable(this, error);
    }

    public void logException(Throwable error) {
        Logger2.logWarnThrowable(this, error);
    }

    public void logWarning(String text) {
        Logger2.logWarn(this, text);
    }

    /**
     * Returns true if a client is already held or was just acquired. Returns false when there is
     * no resolver or the provider gives no client. It never replaces an existing client.
     */
    private boolean acquireClient() {
        boolean result = this.resolver != null;
        if (result && this.client == null) {
            this.client = this.resolver.acquireContentProviderClient(videoUri);
            result = this.client != null;
        }
        return result;
    }

    /**
     * Below API 24 it calls release() directly, otherwise it hands the client to
     * ProviderClientUtil. Setting the field to null makes a second call a no-op and lets a later
     * acquireClient obtain a fresh client.
     */
    private void releaseClient() {
        if (this.client != null) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                this.client.release();
            } else {
                ProviderClientUtil.release(this.client);
            }
            this.client = null;
        }
    }

    //the given selection is not applied, all videos are returned
    @Nullable
    private Cursor queryVideos(@NonNull String query) {
        Cursor result = null;
        try {
            // Rows come back ordered by title, ignoring case, ascending. On failure the error is
            // logged and null is returned, which the caller treats as a failed read.
            result = this.client.query(videoUri, projection, null, null, MediaStore.Video.VideoColumns.TITLE + " COLLATE NOCASE ASC");
        } catch (Exception ex) {
            logError(ex);
        }
        return result;
    }

    @Nullable
    private Cursor queryTaggedVideos() {
        return queryVideos("(" +
                MediaStore.Video.VideoColumns.TAGS + " LIKE '%" + "dl" + "%')");
    }

    /**
     * Does nothing for an empty list. The list is cleared even when applyBatch throws, so a failed
     * batch is logged and dropped rather than retried.
     */
    private void flushOperations(@NonNull ArrayList<ContentProviderOperation> operations) {
        if (!operations.isEmpty()) {
            logInfo("cleaning up " + operations.size() + " orphaned local videos");
            try {
                this.client.applyBatch(operations);
            } catch (Exception ex) {
                logException(ex);
            }
            operations.clear();
        }
    }

    /**
     * Returns false without touching the database when no client can be acquired. The client is
     * released only after reloadVideos returns.
     */
    static boolean syncVideos(@NonNull Context context, @NonNull TorrentDatabase dbInstance,
                              boolean checkPaths) {
        final MediaStoreVideoSync instance = new MediaStoreVideoSync(context);
        boolean result = instance.acquireClient();
        if (result) {
            result = instance.reloadVideos(context, dbInstance, checkPaths);
            instance.releaseClient();
        }
        return result;
    }

    private boolean reloadVideos(@NonNull Context context, @NonNull TorrentDatabase dbInstance,
                                 boolean checkPaths) {
        int newCount = 0;
        int updCount = 0;
        boolean result = false;
        HashSet<Long> deleted = new HashSet<>();
        final MediaSection video = dbInstance.mediaLibTable.sectionFor(MediaType2.VIDEO);
        if (video != null) {
            final long parent = video.getId();
            DbTransaction2 delegate = new DbTransaction2(dbInstance);
            // Each cursor is read separately. A null cursor, or an exception while reading one,
            // rolls the transaction back. commit is still called once after the loop.
            final Cursor[] cursors = new Cursor[]{queryTaggedVideos()};
            for (Cursor cursor : cursors) {
                if (cursor == null) {
                    delegate.rollback();
                } else {
                    try {
                        if (CursorReader.moveToFirst(cursor)) {
                            do {
                                final long core = CursorReader.getId(cursor);
                                final String path = CursorReader.getPath(cursor);
                                if (checkPaths && !FileUtils.fileExists(path)) {
                                    //the file is gone, its MediaStore entry is removed later
                                    deleted.add(core);
                                    // Inside a do-while, continue jumps to the loop condition, so
                                    // moveToNext still runs and the skipped row is not counted.
                                    continue;
                                }
                                // MediaStore stores BOOKMARK and DURATION in milliseconds, and
                                // integer division turns them into whole seconds. For example,
                                // 90500 ms becomes 90.
                                final int position = (int) (CursorReader.getLong(cursor, MediaStore.Video.VideoColumns.BOOKMARK) / 1000L);
                                String album = CursorReader.getString(cursor, MediaStore.Video.VideoColumns.ALBUM);
                                String artist = CursorReader.getString(cursor, MediaStore.Video.VideoColumns.ARTIST);
                                MediaEntity target;
                                // An id of 0 is treated as no MediaStore id, so only the path
                                // lookup below is tried.
                                if (core == 0L) {
                                    target = null;
                                } else {
                                    target = dbInstance.mediaTable.findByParentAndMedia(parent, core);
                                }
                                if (target == null) {
                                    target = dbInstance.mediaTable.findByParentAndPath(parent, path);
                                }
                                if (target == null) {
                                    final int duration = (int) (CursorReader.getLong(cursor, MediaStore.Video.VideoColumns.DURATION) / 1000L);
                                    final String ext = FileType.getExtensionLower(path);
                                    final long sizeBytes = CursorReader.getLong(cursor, MediaStore.Video.VideoColumns.SIZE);
                                    final String mime = CursorReader.getMimeType(cursor);
                                    final String title = CursorReader.getTitle(cursor);
                                    // Rows shorter than one second truncate to 0 and are neither
                                    // inserted nor counted.
                                    if (duration != 0) {
                                        long iid = delegate.insert(new MediaEntity(false, parent, core, null, null, 0, path, null, ext, mime, title, position, duration, sizeBytes, album, 0L, 0, artist, 0, 0, null));
                                        if (iid != 0L) {
                                            newCount += 1;
                                            updCount += 1;
                                        } else {
                                            // An insert that returns 0 ends the scan of this
                                            // cursor. Rows inserted before it are still committed
                                            // below.
                                            break;
                                        }
                                    }
                                } else {
                                    updCount += 1;
                                }
                            } while (CursorReader.moveToNext(cursor));
                        }
                    } catch (Exception ex) {
                        logError(ex);
                        delegate.rollback();
                    } finally {
                        cursor.close();
                    }
                }
            }
            result = delegate.commit();
        }
        // MediaStore rows are deleted only after the database commit succeeds.
        if (result) {
            logInfo("reloaded, tracking " + updCount + " local videos, " + newCount + " added, 0 deleted, 0 updated");
            if (!deleted.isEmpty()) {
                ArrayList<ContentProviderOperation> operations = new ArrayList<>();
                for (Long item : deleted) {
                    Uri itemUri = ContentUris.withAppendedId(videoUri, item);
                    ContentProviderOperation operation = null;
                    if (itemUri != null) {
                        operation = ContentProviderOperation.newDelete(itemUri).build();
                    }
                    if (operation != null) {
                        operations.add(operation);
                        // A batch is sent once 21 operations are queued. For example, 45 deletions
                        // give batches of 21 and 21, and the final flush below sends the remaining
                        // 3.
                        if (operations.size() > 20) {
                            flushOperations(operations);
                        }
                    }
                }
                flushOperations(operations);
            }
        } else {
            logWarning("failed to reload videos");
        }
        return result;
    }

}
