/*
 * Passes each click, with the clicked view, to FileList.onResumeClick along with the FileList
 * given at construction, keeping no other state.
 */
package app.torrent.listeners;

import android.view.View;

import com.brinodex.app.torrent.view.FileList;

/**
 * Forwards clicks to {@link FileList}.
 */
public final class FileListClickListener implements View.OnClickListener {
    public final FileList fileList;

    public FileListClickListener(FileList fileList) {
        this.fileList = fileList;
    }

    @Override
    public final void onClick(View view) {
        FileList.onResumeClick(fileList, view);
    }
}
