/*
 * Robolectric test that puts the directory navigator into an activity and drives it through its
 * views. It lists the subfolders of a Movies folder in the first storage location, opens one, goes
 * back up, and creates a new folder through the input dialog. After each step it checks the
 * navigator's current folder.
 */
package app.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

import app.ads.request.StorageLocations;
import app.base.ResourceIds2;

@RunWith(RobolectricTestRunner.class)
public class DirectoryNavigatorViewTest {

    /** Lists a folder's subfolders, opens one, goes up, makes a new folder by name and reports it. */
    @Test
    public void browsesUpAndDownAndCreatesAFolder() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // External storage is marked as mounted before the storage locations are read from the
        // activity.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        StorageLocations.init(activity);
        File base = new File(StorageLocations.getLocation(0).dir, "Movies");
        // mkdirs creates Movies and Films in one call. Films is the only subfolder, so the list
        // must show exactly one row.
        assertTrue(new File(base, "Films").mkdirs());
        DirectoryNavigatorView navigator = new DirectoryNavigatorView(activity);
        activity.setContentView(navigator);
        navigator.setCurrentFolder(base);
        // Runs pending main-looper work so the list is filled before the adapter is read.
        ShadowLooper.idleMainLooper();

        ListView folders = navigator.findViewById(ResourceIds2.folder_list);
        assertEquals(1, folders.getAdapter().getCount());
        // Clicking row 0, the only one, must move the navigator into Films.
        folders.performItemClick(null, 0, 0);
        assertEquals(new File(base, "Films"), navigator.getCurrentFolder());

        // The up button returns to the parent, Movies.
        navigator.findViewById(ResourceIds2.nav_up).performClick();
        assertEquals(base, navigator.getCurrentFolder());

        // The new-folder button shows an AlertDialog. Its text field takes the name and its
        // positive button creates the folder.
        navigator.findViewById(ResourceIds2.new_folder).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(ResourceIds2.editTextDialogInput)).setText("Shows");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After the looper runs, the folder exists on disk and the navigator has moved into it.
        ShadowLooper.idleMainLooper();
        assertTrue(new File(base, "Shows").isDirectory());
        assertEquals(new File(base, "Shows"), navigator.getCurrentFolder());
    }
}
