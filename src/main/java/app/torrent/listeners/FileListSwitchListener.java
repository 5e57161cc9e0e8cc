/*
 * Passes each checked-state change of a CustomSwitch to FileList.setPlaybackStopped for the
 * FileList given at construction, handing the new checked value straight through.
 */
package app.torrent.listeners;

import com.brinodex.app.torrent.view.FileList;
import com.brinodex.app.view.CustomSwitch;

/**
 * Forwards switch changes to {@link FileList}.
 */
public final class FileListSwitchListener implements CustomSwitch.CheckedChangeListener {
    public final FileList fileList;

    public FileListSwitchListener(FileList fileList) {
        this.fileList = fileList;
    }

    @Override
    public final void onCheckedChanged(boolean checked) {
        FileList.setPlaybackStopped(fileList, checked);
    }
}
