/*
 * Runs a background worker that keeps the audio and video sections of the media library in step
 * with downloaded torrent files. Callers on any thread queue tasks; each task is pushed onto the
 * head of a locked deque and wakes the worker. doWork polls and dispatches one task each time it
 * is awake, so the newest task is handled first. A finished file is imported by reading its
 * metadata and artwork, then writing a media record linked to the file and torrent in one
 * transaction. Delete and move tasks remove or re-path records, and a refresh rescans the
 * MediaStore and every complete torrent file.
 */
package app.media2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.ads.request.FileType;
import app.ads.request.FileUtils;
import app.ads.request.InfoHash;
import app.ads.request.Logger2;
import app.ads.request.MediaType2;
import app.ads.request.Taggable;
import app.ads.request.WakeableWorkerThread;

import java.io.File;
import java.util.ArrayDeque;

class MediaImporter extends WakeableWorkerThread implements Taggable {

    /**
     * Import tasks carry no target, so one shared instance per kind is pushed each time. Queueing
     * twice puts the same object on the deque twice, and each entry runs a refresh.
     */
    private static final ImportTask importTask = new ImportTask(TaskType.IMPORT);
    private static final ImportTask importPruneTask = new ImportTask(TaskType.IMPORT_PRUNE);

    /**
     * Shared between callers and the worker thread, so every access holds its lock. Push and pop
     * both work at the head, giving last-in first-out order.
     */
    private final ArrayDeque<ImportTask> taskQueue = new ArrayDeque<>();

    @NonNull
    private final Context context;
    /**
     * Set once a refresh fully succeeds, after which later refreshes skip the
     * waitWhileRunning(1000) gate. Only the worker thread reads or writes it.
     */
    private boolean refreshed;

    private enum TaskType {
        FILE_DOWNLOADED,
        FILES_DELETED,
        FILES_MOVED,
        IMPORT,
        IMPORT_PRUNE
    }

    /**
     * Import tasks use InfoHash.EMPTY, index 0 and no callback; index is read only for
     * FILE_DOWNLOADED.
     */
    private static class ImportTask {

        final TaskType type;
        @NonNull
        final InfoHash target;
        final int index;

        @Nullable
        final Runnable onComplete;

        ImportTask(TaskType type) {
            this(type, InfoHash.EMPTY, 0, null);
        }

        ImportTask(TaskType type, @NonNull InfoHash target, int index, @Nullable Runnable onComplete) {
            this.onComplete = onComplete;
            this.type = type;
            this.target = target;
            this.index = index;
        }
    }

    MediaImporter(@NonNull Context context) {
        super(MediaImporter.class.getSimpleName());
        this.context = context;
    }

    @Override
    public String tag() {
        return Logger2.tagOf(this);
    }

    @Override
    protected void doWork() {

        // Starts in QUIT when the thread is not running, so the body never runs. Otherwise each
        // pass asks waitForIdle(0, 50) for the next state and handles one task only on AWAKE.
        for (WakeState state = isRunning() ? WakeState.IDLE : WakeState.QUIT;
             state != WakeState.QUIT;
             state = waitForIdle(0, 50)) {
            if (state == WakeState.AWAKE) {
                processNextTask();
            }
        }
    }

    /**
     * The queue methods may be called from any thread; they only build a task and push it.
     */
    void queueFileDownloaded(@NonNull InfoHash hash, int fileIndex) {
        enqueueTask(TaskType.FILE_DOWNLOADED, hash, fileIndex, null);
    }

    void queueFilesDeleted(@NonNull InfoHash hash, @NonNull Runnable onComplete) {
        enqueueTask(TaskType.FILES_DELETED, hash, 0, onComplete);
    }

    void queueFilesMoved(@NonNull InfoHash hash, @NonNull Runnable onComplete) {
        enqueueTask(TaskType.FILES_MOVED, hash, 0, onComplete);
    }

    void queueImport(boolean prune) {
        pushTask(prune ? importPruneTask : importTask);
    }

    /**
     * A missing torrent or file, or a file that is incomplete or has no size, is ignored.
     */
    private void onFileDownloaded(@NonNull TorrentDatabase db, @NonNull InfoHash hash, int fileIndex) {
        TorrentEntity torrent = db.torrentTable.findTorrentByHash(hash);
        FileEntry entry = torrent != null ? db.fileTable.findFile(torrent.getId(), fileIndex) : null;
        if (entry != null && entry.isComplete() && entry.hasSize()) {
            importFile(db, torrent, entry);
        }
    }

    private void importFile(@NonNull TorrentDatabase db, @NonNull TorrentEntity torrent, @NonNull FileEntry entry) {

        // Only audio and video files go further. Any other type, or a section the library lacks,
        // returns without writing anything.
        FileType fileType = entry.getFileType();
        boolean isAudio = FileType.AUDIO.equals(fileType);
        boolean isVideo = FileType.VIDEO.equals(fileType);

        MediaType2 type = isAudio ? MediaType2.AUDIO : isVideo ? MediaType2.VIDEO : null;
        MediaSection section = type != null ? db.mediaLibTable.sectionFor(type) : null;
        if (section == null) {
            return;
        }

        File localPath = CursorReader.resolveFile(torrent, entry);
        if (!FileUtils.exists(localPath)) {
            return;
        }

        InfoHash hash = torrent.getHash();
        int sequence = entry.getTier();
        String localPathText = localPath.getAbsolutePath();
        // Stored instead of the absolute path for multi-file torrents, so the record holds the
        // save path plus the file name.
        String toRelativePath = torrent.getSavePath() + File.separator + entry.getFileName();
        String infoTag = torrent.getTag();
        boolean isMultiFile = torrent.isMultiFile();
        long sectionId = section.getId();

        MediaEntity media = db.mediaTable.findByParentHashAndFile(sectionId, hash, sequence);
        boolean isNewMedia = media == null;
        // An existing record counts as remote when its getHash value, which holds the stored media
        // path, is non-empty.
        boolean hasRemote = !isNewMedia && !media.getHash().isEmpty();
        String currentThumbPath = isNewMedia ? null : media.getLocalPath();
        File currentThumb = FileUtils.findFile(currentThumbPath);
        String foundThumbnail = currentThumbPath;
        boolean mediaChanged = false;

        // existing media that already has a thumbnail and a path is not scanned again
        if (isNewMedia || currentThumb == null || currentThumbPath == null || currentThumbPath.isEmpty() || !hasRemote) {

            // For audio, the parent file entry is fetched. Its id names the cover file and its
            // path becomes the album.
            FileEntry fileAudio = isAudio ? db.fileTable.findById(entry.getParentId()) : null;

            // An existing thumbnail file is reused; otherwise a cover location is built from the
            // source id. A null result skips artwork below.
            File defaultThumb = currentThumb;
            if (defaultThumb == null) {
                long sourceId = fileAudio != null ? fileAudio.getId() : entry.getId();
                defaultThumb = FileUtils.buildCoverFile(context, db.isLegacyMode(), fileType, sourceId);
            }

            MediaMetadataRetriever metadata = new MediaMetadataRetriever();
            try {

                metadata.setDataSource(localPathText);

                // Artwork is made only when the target file does not exist yet: the embedded
                // picture is decoded first, and a video falls back to getFrameAtTime.
                // foundThumbnail changes only if saveBitmap succeeds, and the bitmap is recycled
                // either way.
                if (defaultThumb != null && !FileUtils.exists(defaultThumb)) {

                    Bitmap bitmap = null;

                    byte[] bytes = metadata.getEmbeddedPicture();
                    if (bytes != null) {
                        bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                    }

                    if (bitmap == null && isVideo) {
                        bitmap = metadata.getFrameAtTime();
                    }

                    if (bitmap != null) {
                        if (FileUtils.saveBitmap(bitmap, defaultThumb, isVideo)) {
                            foundThumbnail = defaultThumb.getAbsolutePath();
                        }
                        bitmap.recycle();
                    }
                } else if (defaultThumb != null) {
                    foundThumbnail = defaultThumb.getAbsolutePath();
                }

                if (isNewMedia) {

                    long fileSize;
                    // File size falls back to 0 if reading it throws.
                    try {
                        fileSize = localPath.length();
                    } catch (Exception ignore) {
                        fileSize = 0;
                    }

                    String auto = entry.getPath();

                    // Album comes from the parent entry's path for audio with a parent. Otherwise
                    // it comes from the album tag, then the compilation tag, and may stay null.
                    String album;
                    if (fileAudio == null) {
                        album = metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                        if (album == null) {
                            album = metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_COMPILATION);
                        }
                    } else {
                        album = fileAudio.getPath();
                    }

                    // Artist is the first present value among artist, album artist, author,
                    // composer and writer.
                    String artist = metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                    if (artist == null) {
                        artist = metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST);
                    }
                    if (artist == null) {
                        artist = metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_AUTHOR);
                    }
                    if (artist == null) {
                        artist = metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_COMPOSER);
                    }
                    if (artist == null) {
                        artist = metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_WRITER);
                    }

                    String mimeType = metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);

                    // Duration arrives in milliseconds and is truncated to seconds, so 245900
                    // gives 245.
                    int durationSeconds = parseDurationSeconds(metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));

                    int disc = parseIntSafe(metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DISC_NUMBER));
                    int track = parseIntSafe(metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER));

                    // disc and track are combined as disc * 1000 + track
                    int trackNumber;
                    // Disc 2 with track 7 gives 2007, disc 1 with track 1234 keeps only 234 and
                    // gives 1234, track 5 alone gives 5, and disc 3 alone gives 3. With neither,
                    // the entry's getMediaId2 value is used.
                    if (track > 0) {
                        if (disc > 0) {
                            trackNumber = disc * 1000 + (track % 1000);
                        } else {
                            trackNumber = track;
                        }
                    } else if (disc > 0) {
                        trackNumber = disc;
                    } else {
                        trackNumber = entry.getMediaId2();
                    }

                    String year = metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
                    // Without a year tag, the first four characters of the date tag are used. Text
                    // that does not parse to a positive number becomes 0.
                    if (year == null) {
                        year = metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
                        if (year != null && year.length() > 3) {
                            year = year.substring(0, 4);
                        }
                    }
                    int yearNum = parseIntSafe(year);

                    String ext = FileType.getExtensionLower(localPathText);

                    // The stored path is relative for multi-file torrents and absolute otherwise.
                    // The MIME type falls back to a lookup by extension.
                    media = new MediaEntity(false, sectionId, 0, null, hash, sequence,
                            (isMultiFile ? toRelativePath : localPathText),
                            foundThumbnail, ext, (mimeType == null ? FileType.lookupMime(ext) : mimeType), auto, 0,
                            durationSeconds, fileSize, album, 0, yearNum, artist, trackNumber, 0, infoTag);
                } else {
                    // An existing record is always marked changed here and gets the current hash,
                    // sequence, path and tag. Its thumbnail path is filled in only when it was
                    // empty and one was found.
                    mediaChanged = true;
                    media.setState(hash);
                    media.setSequence(sequence);
                    media.setHash(isMultiFile ? toRelativePath : localPathText);
                    media.setTag(infoTag);
                    if (media.getLocalPath().isEmpty() && !TextUtils.isEmpty(foundThumbnail)) {
                        media.setLocalPath(foundThumbnail);
                    }
                }

            } catch (Throwable t) {
                // Any failure is logged and the scan stops. A new record stays null and nothing is
                // written, while an existing one is still linked below with whatever fields were
                // set before the failure.
                logError("error processing " + localPathText);
                logException(t);
            } finally {
                // The retriever is released even after a failure, and errors from release are
                // ignored.
                try {
                    metadata.release();
                } catch (Exception ignore) {
                }
            }
        }

        // Also reached when the scan was skipped for an existing record; then only the file entry
        // and torrent links are written.
        if (media != null) {

            DbTransaction2 changes = db.newTransaction();

            if (isNewMedia) {
                changes.insert(media);
            } else if (mediaChanged) {
                changes.update(media);
            }

            long mediaId = media.getId();

            // Entry and torrent are linked to the media id in the same transaction as the insert
            // or update.
            entry.setMediaId(mediaId);
            changes.update(entry);

            torrent.setMediaId(mediaId);
            changes.update(torrent);

            // Computed before commit because it asks whether the transaction holds pending
            // changes. Logging also needs legacy mode and a thumbnail path.
            boolean shouldLog = db.isLegacyMode() && changes.hasPending();

            if (changes.commit() && shouldLog && !TextUtils.isEmpty(foundThumbnail)) {

                logMessage((isNewMedia ? "added" : "updated") + " media #" + mediaId +
                        ", thumbnail: " + foundThumbnail +
                        ", file #" + entry.getId() +
                        " (" + entry.getPath() + "), torrent #" + torrent.getId() +
                        " (" + torrent.getPath() + ")");
            }
        }
    }

    /**
     * Each call uses its own transaction, so audio removals are committed before video ones start.
     */
    private void removeMediaForFiles(@NonNull TorrentDatabase db, @NonNull InfoHash hash) {
        removeMediaOfType(db, hash, MediaType2.AUDIO);
        removeMediaOfType(db, hash, MediaType2.VIDEO);
    }

    /**
     * Nothing happens if the torrent is no longer known.
     */
    private void moveMediaForFiles(@NonNull TorrentDatabase db, @NonNull InfoHash hash) {
        TorrentEntity torrent = db.torrentTable.findTorrentByHash(hash);
        if (torrent != null) {
            updateFilePaths(db, torrent, MediaType2.AUDIO);
            updateFilePaths(db, torrent, MediaType2.VIDEO);
        }
    }

    @Nullable
    private ImportTask pollTask() {
        synchronized (taskQueue) {
            // Returns null when empty. pop takes the head, where pushTask adds, so newer tasks run
            // before older ones.
            return !taskQueue.isEmpty() ? taskQueue.pop() : null;
        }
    }

    private void pushTask(@NonNull ImportTask task) {
        synchronized (taskQueue) {
            taskQueue.push(task);
        }
        // Wakes the worker after the lock is released so it can poll at once.
        wake();
    }

    private void enqueueTask(TaskType type, @NonNull InfoHash target, int index, @Nullable Runnable task) {
        pushTask(new ImportTask(type, target, index, task));
    }

    private void processNextTask() {

        // Each successful getInstance is paired with decRefCount after the task. A null database
        // shuts the worker down instead.
        TorrentDatabase db = TorrentDatabase.getInstance();
        if (db != null) {

            ImportTask task = pollTask();
            if (task != null) {

                switch (task.type) {

                    case IMPORT: {
                        refreshLibrary(false);
                        break;
                    }

                    case IMPORT_PRUNE: {
                        refreshLibrary(true);
                        break;
                    }

                    case FILE_DOWNLOADED: {
                        onFileDownloaded(db, task.target, task.index);
                        break;
                    }

                    case FILES_DELETED: {
                        removeMediaForFiles(db, task.target);
                        // The callback runs on the worker thread after the removal transactions
                        // have been committed.
                        if (task.onComplete != null) {
                            task.onComplete.run();
                        }
                        break;
                    }

                    case FILES_MOVED: {
                        moveMediaForFiles(db, task.target);
                        if (task.onComplete != null) {
                            task.onComplete.run();
                        }
                        break;
                    }
                }
            }

            db.decRefCount();
            return;
        }

        shutdown();
    }

    /**
     * Takes its own database reference and releases it at the end. The first run proceeds only if
     * waitWhileRunning(1000) returns true. A forced run first prunes records whose files are gone;
     * then both MediaStore syncs run, and every complete, sized file of each non-removed torrent
     * is imported. refreshed becomes true only if the wait and both syncs succeed.
     */
    private void refreshLibrary(boolean force) {
        logMessage("refresh(" + force + ") started");
        boolean finished = false;
        TorrentDatabase db = TorrentDatabase.getInstance();
        if (db != null) {
            boolean success = true;
            if (refreshed || waitWhileRunning(1000)) {
                if (force) {
                    removeMissingMedia(db, MediaType2.AUDIO);
                    removeMissingMedia(db, MediaType2.VIDEO);
                }
                // A failed sync marks the refresh unsuccessful but does not stop the torrent
                // import below.
                if (!MediaStoreScanner.scan(context, db, force)) {
                    success = false;
                }
                if (!MediaStoreVideoSync.syncVideos(context, db, force)) {
                    success = false;
                }
                for (TorrentEntity info : db.torrentTable.findAll()) {
                    if (info.isRemoved()) {
                        continue;
                    }
                    long infoId = info.getId();
                    for (Long fileId : db.fileTable.getFileIds(infoId)) {
                        FileEntry entry = db.fileTable.findById(fileId);
                        if (entry != null && entry.isComplete() && entry.hasSize()) {
                            importFile(db, info, entry);
                        }
                    }
                }
            } else {
                success = false;
            }
            db.decRefCount();
            finished = success;
        }
        if (finished) {
            refreshed = true;
        }
        logMessage("refresh(" + force + ") finished --> " + finished);
    }

    /**
     * Thumbnail files are deleted right away, while the records are removed only when the
     * transaction commits.
     */
    private void removeMediaOfType(@NonNull TorrentDatabase db, @NonNull InfoHash hash, MediaType2 type) {
        MediaSection section = db.mediaLibTable.sectionFor(type);
        if (section != null) {
            DbTransaction2 changes = new DbTransaction2(db);
            for (Long mediaId : db.mediaTable.listIdsByParentAndHash(section.getId(), hash)) {
                MediaEntity media = db.mediaTable.findById(mediaId);
                if (media != null) {
                    FileUtils.deleteFile(media.getLocalPath());
                    changes.remove(media);
                }
            }
            changes.commit();
        }
    }

    /**
     * Returns 0 for null, unparsable or non-positive text, such as -3 or a track value like 3/12,
     * which Integer.parseInt rejects.
     */
    private int parseIntSafe(@Nullable String value) {
        if (value != null) {
            try {
                int result = Integer.parseInt(value);
                if (result > 0) {
                    return result;
                }
            } catch (NumberFormatException ignore) {
            }
        }
        return 0;
    }

    /**
     * Returns 0 for null, unparsable or non-positive values. Division truncates, so 1999 ms gives
     * 1.
     */
    private int parseDurationSeconds(@Nullable String duration) {
        if (duration != null) {
            try {
                long ms = Long.parseLong(duration);
                if (ms > 0) {
                    return (int) (ms / 1000);
                }
            } catch (NumberFormatException ignore) {
            }
        }
        return 0;
    }

    /**
     * For each record of this torrent in the section, the file entry is found again by the
     * record's sequence. If the file exists, the stored path is rewritten: save path plus file
     * name for multi-file torrents, the absolute path otherwise. If the file is missing, the
     * record is removed. A record with no file entry is left alone.
     */
    private void updateFilePaths(@NonNull TorrentDatabase db, @NonNull TorrentEntity info, MediaType2 type) {

        MediaSection section = db.mediaLibTable.sectionFor(type);
        if (section != null) {

            boolean isMultiFile = info.isMultiFile();
            long infoId = info.getId();

            String info_path = info.getSavePath() + File.separator;
            DbTransaction2 changes = new DbTransaction2(db);

            for (Long mediaId : db.mediaTable.listIdsByParentAndHash(section.getId(), info.getHash())) {

                MediaEntity media = db.mediaTable.findById(mediaId);
                if (media != null) {

                    FileEntry entry = db.fileTable.findFile(infoId, media.getSequence());
                    if (entry != null) {

                        File localPath = CursorReader.resolveFile(info, entry);
                        if (FileUtils.exists(localPath)) {
                            media.setHash(isMultiFile ? info_path + entry.getFileName() : localPath.getAbsolutePath());
                            changes.update(media);
                        } else {
                            changes.remove(media);
                        }
                    }
                }
            }

            changes.commit();
        }
    }

    /**
     * Removes each record in the section whose stored path is non-empty but no longer exists,
     * deleting its thumbnail first. The file entry and torrent it came from are unlinked only if
     * they still point at this media id, so any other link is kept. Records with an empty path are
     * kept.
     */
    private void removeMissingMedia(@NonNull TorrentDatabase db, MediaType2 type) {
        MediaSection section = db.mediaLibTable.sectionFor(type);
        if (section != null) {

            DbTransaction2 changes = new DbTransaction2(db);

            for (Long mediaId : db.mediaTable.listIdsByParent(section.getId())) {

                MediaEntity media = db.mediaTable.findById(mediaId);
                if (media != null) {

                    String path = media.getHash();
                    if (!path.isEmpty() && !FileUtils.fileExists(path)) {

                        FileUtils.deleteFile(media.getLocalPath());

                        InfoHash infoHash = media.getState();
                        int fileIndex = media.getSequence();

                        if (fileIndex >= 0 && !infoHash.isEmpty()) {

                            long infoId = db.torrentTable.findIdByHash(infoHash);
                            if (infoId != 0) {

                                TorrentEntity info = db.torrentTable.findById(infoId);
                                if (info != null) {

                                    FileEntry entry = db.fileTable.findFile(infoId, fileIndex);
                                    if (entry != null && entry.getMediaId() == mediaId) {
                                        entry.setMediaId(0);
                                        changes.update(entry);
                                    }

                                    if (info.getMediaId() == mediaId) {
                                        info.setMediaId(0);
                                        changes.update(info);
                                    }
                                }
                            }
                        }

                        changes.remove(media);
                    }
                }
            }

            changes.commit();
        }
    }

    /**
     * Debug messages go through Logger2 with this worker as the tag source; errors and exceptions
     * are logged as warnings.
     */
    public void logMessage(String message) {
        Logger2.logDebug(this, message);
    }

    public void logError(String message) {
        Logger2.logWarn(this, message);
    }

    public void logException(Throwable error) {
        Logger2.logWarnThrowable(this, error);
    }
}
