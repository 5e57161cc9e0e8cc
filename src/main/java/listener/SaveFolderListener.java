/*
 * Forwards a button press of the folder picker to the settings activity's static handler with the
 * activity, the navigator, the dialog and the button id.
 */
package listener;

import android.content.DialogInterface;

import app.dialogs.DirectoryNavigatorView;
import com.brinodex.app.settings.SettingActivity;

/**
 * Select button of the download folder picker: saves the navigator's current folder.
 */
public final class SaveFolderListener implements DialogInterface.OnClickListener {
    private final SettingActivity activity;
    /**
     * The handler gets this navigator at click time, with the folder it shows then.
     */
    private final DirectoryNavigatorView navigator;

    public SaveFolderListener(SettingActivity activity, DirectoryNavigatorView navigator) {
        this.activity = activity;
        this.navigator = navigator;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        SettingActivity.invokeChooseFolder(activity, navigator, dialog, which);
    }
}
