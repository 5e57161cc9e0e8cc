/*
 * Copies chosen files of a torrent from local storage into a document tree the user picked,
 * rebuilds each file's folder chain inside it, and shows progress and errors in a dialog.
 * runInTransaction looks up the torrent once. For each id it publishes progress, resolves the tree
 * on the first pass, and calls saveFileEntity, which checks the entry and hands it to
 * saveTorrentFile. That method finds the source, opens it, creates the target folders and file,
 * and copies the bytes. savedCount and the last error message are shared with onProgressUpdate,
 * and the loop stops at the first failure or on cancel.
 */
package app.torrent.task;

import android.content.ContentResolver;
import android.net.Uri;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.documentfile.provider.DocumentFile;

import app.media2.BooleanResultTask;
import app.media2.FileEntry;
import app.media2.TorrentDatabase;
import app.media2.TorrentEntity;
import com.brinodex.app.R;
import app.base.LayoutIds;
import app.base.ResourceIds2;
import app.util2.ViewUtils;
import app.ads.request.FileType;
import app.ads.request.FileUtils;
import app.ads.request.Logger2;
import app.ads.request.StorageLocations;
import app.ads.request.Taggable;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.Collection;

public class SaveTorrentFilesTask extends BooleanResultTask<AppCompatActivity> implements Taggable {
    /**
     * Its iteration order sets the save order, and its size is the total shown in the dialog.
     */
    private final Collection<Long> fileIds;
    private final Uri treeUri;
    private final long torrentId;

    private AlertDialog progressDialog;
    /**
     * Counts only files copied successfully. onProgressUpdate derives both the current position
     * and completion from it.
     */
    private int savedCount;
    /**
     * Starts as the path under the torrent's save path. It is replaced by a removable-storage path
     * when the file is found there instead, and openInputStream reads from it.
     */
    private File sourceFile;

    /**
     * Null while no error has occurred. A non-null value makes onProgressUpdate show the error
     * texts and turns a skipped existing output file into a failure.
     */
    private String errorMessage;

    public SaveTorrentFilesTask(@NonNull AppCompatActivity activity,
                                @NonNull Uri treeUri,
                                long torrentId,
                                @NonNull Collection<Long> fileIds) {
        super(activity);
        this.fileIds = fileIds;
        this.treeUri = treeUri;
        this.torrentId = torrentId;
    }

    private void reportError(@StringRes int messageId) {
        AppCompatActivity activity = ownerRef.get();
        if (activity != null) {
            setErrorMessage(activity.getString(messageId));
        }
    }

    /**
     * A formatting failure is only printed and leaves any earlier message in place. Without an
     * owner, nothing is recorded.
     */
    private void reportFormattedError(@StringRes int messageId, Object... args) {
        AppCompatActivity activity = ownerRef.get();
        if (activity != null) {
            try {
                setErrorMessage(activity.getString(messageId, args));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * errorMessage is read and written only through these synchronized methods, so the saving code
     * and onProgressUpdate go through the same lock.
     */
    private synchronized void setErrorMessage(@Nullable String message) {
        errorMessage = message;
    }

    /**
     * Returns true at once if the file exists at its recorded path. Otherwise, for a torrent with
     * a volume id, it picks the removable location with that uuid, or the first removable one if
     * none matches, and retries the same path beneath that location. Each failing branch records
     * its own error and returns false.
     */
    private boolean ensureStorageAvailable(@NonNull File saveFile, @NonNull TorrentEntity torrent) {
        if (FileUtils.exists(saveFile)) return true;

        if (!torrent.getVolume().isEmpty()) {
            final String uuid = torrent.getVolume();
            StorageLocations.StorageLocation location = null;

            for (StorageLocations.StorageLocation loc : StorageLocations.getLocations()) {
                if (!loc.removable) continue;

                // Keeps the first removable location as a fallback in case no uuid matches.
                if (location == null) location = loc;

                if (loc.uuid.equals(uuid)) {
                    location = loc;
                    break;
                }
            }

            if (location != null) {
                // The recorded path is joined beneath the location's dir instead of replacing it.
                final File tryFile = new File(location.dir, saveFile.getPath());
                if (FileUtils.exists(tryFile)) {
                    sourceFile = tryFile;
                    return true;
                }

                reportFormattedError(R.string.storage_file_missing, tryFile.getAbsolutePath());
            } else {
                reportFormattedError(R.string.storage_not_found, saveFile.getAbsolutePath());
            }
        } else {
            reportFormattedError(R.string.file_not_found, saveFile.getAbsolutePath());
        }

        return false;
    }

    /**
     * Returns the folder inside the tree that should hold the file, creating any missing folders.
     * It returns null after recording an error.
     */
    private DocumentFile createDirectoryPath(@NonNull TorrentDatabase db,
                                             @NonNull FileEntry file,
                                             @NonNull DocumentFile treeFile,
                                             @NonNull String topDirectory) {
        boolean ok = true;
        DocumentFile dir = treeFile;
        final ArrayDeque<String> paths = new ArrayDeque<>();

        // Walks up the parent chain until it reaches id 0. Each push puts the ancestor in front,
        // so the deque ends up ordered from the topmost folder down: a file under a/b gives [a,
        // b], and a top directory T makes it [T, a, b].
        long curParentId = file.getParentId();

        while (ok) {
            if (curParentId == 0L) break;

            final FileEntry dirFile = db.fileTable.findById(curParentId);
            // A missing parent, or a parent that is itself marked included, stops the walk as an
            // error.
            if (dirFile == null || dirFile.isIncludedFlag()) {
                ok = false;
                reportError(R.string.parent_folder_missing);
                break;
            }

            paths.push(dirFile.getPath());

            curParentId = dirFile.getParentId();
        }

        if (ok) {
            if (!topDirectory.isEmpty()) paths.push(topDirectory);

            for (String path : paths) {
                // An existing folder with that name is reused. An existing entry with that name
                // that is not a folder is an error.
                DocumentFile direct = dir.findFile(path);

                if (direct == null) {
                    direct = dir.createDirectory(path);
                    if (direct == null) {
                        ok = false;
                        reportFormattedError(R.string.folder_create_failed, path);
                        break;
                    }
                } else if (!direct.isDirectory()) {
                    ok = false;
                    reportFormattedError(R.string.folder_name_taken, path);
                    break;
                }

                dir = direct;
            }
        }

        return ok ? dir : null;
    }

    private void closeQuietly(@Nullable FileInputStream in) {
        if (in == null) return;
        try {
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null in two cases: when creation fails, with an error recorded, and when a file with
     * that name already exists, with no error recorded. Callers tell the two apart through the
     * error message.
     */
    @Nullable
    private DocumentFile createOutputFile(@NonNull String mimeType,
                                          @NonNull String path,
                                          @NonNull String fileName,
                                          @NonNull DocumentFile parentFile) {
        DocumentFile saveFile;

        // The entry is named after the file's path field. fileName appears only in the error text.
        if (parentFile.findFile(path) == null) {
            saveFile = parentFile.createFile(mimeType, path);

            if (saveFile == null) {
                reportFormattedError(R.string.file_create_failed, mimeType, fileName, path);
            }
        } else {
            saveFile = null;
            logInfo("skipping existing file " + path);
        }

        return saveFile;
    }

    @NonNull
    private String getMimeType(@NonNull String fileName) {
        String type = FileType.getMimeType(fileName);
        // An unknown type falls back to text/plain, so createFile always gets a MIME type.
        if (type == null) type = "text/plain";

        return type;
    }

    @Nullable
    private FileInputStream openInputStream(@NonNull File saveFile) {
        final FileInputStream in;

        try {
            in = new FileInputStream(saveFile);
        } catch (Exception e) {
            logError(e);
            reportFormattedError(R.string.file_open_failed, saveFile.getAbsolutePath());

            return null;
        }

        return in;
    }

    /**
     * Runs these steps in order, each only if all earlier ones succeeded: locate the source, open
     * it, build the folders, create the target, and copy. The input stream is closed at the end
     * whatever the outcome.
     */
    private boolean saveTorrentFile(AppCompatActivity owner,
                                    TorrentDatabase db,
                                    TorrentEntity torrent,
                                    FileEntry file,
                                    String savePath,
                                    DocumentFile treeFile,
                                    String topDirectory) {
        boolean ok = true;

        final String fileName = file.getPath();
        final String fileEntityName = file.getFileName();

        // The stored file name is used instead of the path field whenever it is not empty.
        final File saveFile = new File(savePath, fileEntityName.isEmpty() ? fileName : fileEntityName);
        // Reset before the storage check, which may replace it with a removable-storage path.
        sourceFile = saveFile;
        if (!ensureStorageAvailable(saveFile, torrent)) ok = false;

        final FileInputStream in;
        if (ok) {
            in = openInputStream(sourceFile);
            if (in == null) ok = false;
        } else in = null;

        final DocumentFile parentFile;
        if (ok) {
            parentFile = createDirectoryPath(db, file, treeFile, topDirectory);
            if (parentFile == null) ok = false;
        } else parentFile = null;

        if (ok) {
            final String mimeType = getMimeType(fileName);
            final DocumentFile saveFile2 = createOutputFile(mimeType, fileName, fileEntityName, parentFile);
            if (saveFile2 == null) {
                // A null target with no recorded error means the file already existed and was
                // skipped, and that counts as success.
                ok = getErrorMessage() == null;
            } else {
                logInfo("saving doc: type=" + mimeType + " at " + saveFile.getAbsolutePath());
                ok = copyStream(owner, in, saveFile2);
            }
        }

        closeQuietly(in);

        return ok;
    }

    /**
     * Copies in 16 KiB chunks until read returns -1 and closes the output in finally. A failure
     * while copying records an error message. An exception from opening or closing the output is
     * only logged and returns false.
     */
    private boolean copyStream(AppCompatActivity activity, FileInputStream in, DocumentFile saveFile) {
        final Uri uri = saveFile.getUri();

        try {
            final ContentResolver resolver = activity.getContentResolver();
            final OutputStream out = resolver.openOutputStream(uri);
            if (out == null) {
                reportFormattedError(R.string.output_open_failed, uri.toString());
                return false;
            }

            try {
                final byte[] buffer = new byte[1024 * 16];

                int readBytes = 0;
                // readBytes starts at 0 so the loop is entered. A zero-length read writes nothing
                // and reads again.
                while (readBytes >= 0) {
                    readBytes = in.read(buffer);
                    if (readBytes > 0) out.write(buffer, 0, readBytes);
                }

                out.flush();
            } catch (Exception e) {
                logError(e);
                reportFormattedError(R.string.file_copy_failed, uri.toString());
                return false;
            } finally {
                out.close();
            }
        } catch (Exception e) {
            logError(e);
            return false;
        }

        return true;
    }

    @Nullable
    private synchronized String getErrorMessage() {
        return errorMessage;
    }

    /**
     * Saves only an existing, included entry that has a size. The torrent is looked up through the
     * entry's own torrent id, not the task's torrentId. savedCount rises only when the save
     * succeeds.
     */
    private boolean saveFileEntity(AppCompatActivity owner,
                                   TorrentDatabase db,
                                   String savePath,
                                   long fileId,
                                   DocumentFile treeFile,
                                   String topDirectory) {
        boolean ok = true;

        final FileEntry file = db.fileTable.findById(fileId);
        if (file == null || !file.isIncludedFlag() || !file.hasSize()) {
            logWarning("unknown file entity #" + fileId);
            ok = false;
        }

        long torrentId = 0;
        if (ok) {
            torrentId = file.getTorrentId();
        }

        final TorrentEntity torrent;
        if (ok) {
            torrent = db.torrentTable.findById(torrentId);

            if (torrent == null) {
                logWarning("unknown torrent #" + torrentId + " for file entity #" + fileId);
                ok = false;
            }
        } else torrent = null;

        if (ok) {
            ok = saveTorrentFile(owner, db, torrent, file, savePath, treeFile, topDirectory);
        }

        if (ok) savedCount++;

        return ok;
    }

    public void logWarning(final String message) {
        Logger2.logWarn(this, message);
    }

    public void logError(Throwable error) {
        Logger2.logWarnThrowable(this, error);
    }

    @Override
    public String tag() {
        return Logger2.tagOf(this);
    }

    public void logInfo(final String message) {
        Logger2.logDebug(this, message);
    }

    /**
     * Shows the progress dialog that onProgressUpdate fills in, its bar sized to the file count.
     */
    @Override
    protected void onPreExecute() {
        final AppCompatActivity activity = ownerRef.get();
        if (activity != null) {
            progressDialog = new AlertDialog.Builder(activity)
                    .setView(LayoutIds.taskProgress)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
            final ProgressBar bar = progressDialog.findViewById(ResourceIds2.progressBar);
            if (bar != null) bar.setMax(fileIds.size());
        }
    }

    @Override
    protected void onProgressUpdate(Void... values) {
        super.onProgressUpdate(values);
        if (progressDialog == null) return;

        final AppCompatActivity activity;

        // post-cancel updates will not have an activity so the progress dialog can destroy itself
        if (!isCancelled()) {
            activity = ownerRef.get();
        } else {
            activity = null;
        }

        // A cancelled task or a lost activity dismisses the dialog and clears the field, so later
        // updates return early above.
        if (activity == null) {
            progressDialog.dismiss();
            progressDialog = null;

            return;
        }

        // Example: with 3 files and 1 saved, currentCount is 2, the bar shows 1, and the text
        // reports file 2 of 3. Once savedCount reaches 3 with no error, the bar hides and the
        // saved message appears.
        final int totalCount = fileIds.size();
        final int currentCount = savedCount + 1;

        // currentCount counts the file about to be saved, so the stage counts as finished only once
        // savedCount reaches the total.
        boolean stageFinished = savedCount >= totalCount;
        final String error = getErrorMessage();
        final boolean hasErrors = error != null;

        // When an error exists, the bar and text keep showing progress, and the error views below
        // are filled in instead of the finished message.
        final boolean lastStage = stageFinished && !hasErrors;
        final boolean singleFile = totalCount == 1;

        View progressIndicator;

        progressIndicator = progressDialog.findViewById(ResourceIds2.progressBar);
        if (progressIndicator != null) {
            if (lastStage) {
                progressIndicator.setVisibility(View.INVISIBLE);
            } else {
                ((ProgressBar) progressIndicator).setProgress(
                        stageFinished ? totalCount : savedCount);
            }
        }

        progressIndicator = progressDialog.findViewById(ResourceIds2.progressMessage);
        if (progressIndicator != null) {
            if (lastStage) {
                ViewUtils.setTextResource((TextView) progressIndicator,
                        singleFile ? R.string.file_saved : R.string.files_saved);
            } else if (singleFile) {
                ViewUtils.setTextResource((TextView) progressIndicator,
                        R.string.saving_file);
            } else {
                try {
                    ViewUtils.setTextSafely((TextView) progressIndicator,
                            activity.getString(R.string.saving_files_progress,
                                    stageFinished ? totalCount : currentCount,
                                    totalCount));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // Without an error, the error views keep their initial state.
        if (!hasErrors) return;

        final TextView errorTitle = progressDialog.findViewById(ResourceIds2.errorTitle);

        boolean showError = false;
        if (errorTitle != null) {
            showError = ViewUtils.setTextResource(errorTitle,
                    singleFile ? R.string.file_save_failed : R.string.files_save_failed);

            if (showError) errorTitle.setVisibility(View.VISIBLE);
        }

        final TextView errorText = progressDialog.findViewById(ResourceIds2.errorMessage);
        showError = ViewUtils.setTextSafely(errorText, error);

        if (showError) errorText.setVisibility(View.VISIBLE);
    }

    @Nullable
    @Override
    protected Boolean runInTransaction(@NonNull TorrentDatabase db) {
        boolean ok = true;

        final TorrentEntity torrent = db.torrentTable.findById(torrentId);
        if (torrent == null) ok = false;

        String savePath = null;
        if (ok) {
            savePath = torrent.getSavePath();
        }

        String topDirectory = "";
        if (ok) {
            // create top directory for collections only
            if (torrent.getKind() > 1) {
                topDirectory = torrent.getName();
            }
        }

        DocumentFile treeFile = null;

        for (final long fileId : fileIds) {
            // Checked before each file. A failure on the previous file, or a cancel, ends the
            // whole run, and the remaining files are not attempted.
            if (!ok || isCancelled()) break;

            final AppCompatActivity owner = ownerRef.get();
            if (owner == null) {
                ok = false;
                break;
            }

            // Published before each save so the dialog shows the file in progress.
            publishProgress();

            // resolve the target tree on the first file
            if (treeFile == null) {
                // When this fails, the error is recorded and ok turns false, so the loop ends at
                // its next check.
                treeFile = DocumentFile.fromTreeUri(owner, treeUri);

                if (treeFile == null) {
                    reportError(R.string.folder_access_failed);
                } else if (!treeFile.canWrite()) {
                    treeFile = null;
                    reportError(R.string.folder_not_writable);
                }

                if (treeFile == null) ok = false;
            }

            if (ok) {
                // The position logged here is savedCount + 1, matching the count the dialog shows.
                logInfo("saving file #" + fileId + " (" + (savedCount + 1) + "/" + fileIds.size() + ")");
                ok = saveFileEntity(owner, db, savePath, fileId, treeFile, topDirectory);
            }
        }

        // The final update shows completion or the recorded error after the loop ends.
        publishProgress();
        return ok;
    }
}
