package app.main;

import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import com.brinodex.app.main.MainActivity;

/**
 * Operations the main screen exposes to its pages.
 */
public interface MainScreen
{
    public void selectTab(int tabIndex);
    public MainActivity getActivity();
    /**
     * Callers must pass a non-null path.
     */
    public boolean canOpen(@NonNull String path);
    public void refresh();
    public void openFile(String title);
    public void showMessage(String message);
    public void setBusy(boolean busy);
    public void closeDrawer();
    public void showTitle(String title);
    public void showDialog();
    public void clearSelection();
    public void updateMenu();
    public FrameLayout getContentLayer();
    public void showLoading();
}
