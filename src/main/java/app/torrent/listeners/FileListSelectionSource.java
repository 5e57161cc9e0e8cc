/*
 * Satisfies WaitDialog.Condition by asking FileList.isSelectionActive about the FileList given at
 * construction, so the answer is recomputed on every isSatisfied call.
 */
package app.torrent.listeners;

import com.brinodex.app.torrent.view.FileList;

import app.dialogs.WaitDialog;

/**
 * Asks {@link FileList} whether the wait condition holds.
 */
public final class FileListSelectionSource implements WaitDialog.Condition {
    public final FileList fileList;

    public FileListSelectionSource(FileList fileList) {
        this.fileList = fileList;
    }

    @Override
    public final boolean isSatisfied() {
        return FileList.isSelectionActive(fileList);
    }
}
