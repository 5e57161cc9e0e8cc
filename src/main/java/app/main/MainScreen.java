/*
 * Contract the main screen offers its pages. It covers tab switching, file opening, several kinds
 * of messages and notices, and promo toggling. It also exposes the ad container and the host
 * activity.
 */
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
    public boolean canOpen(@NonNull String path);
    public void refresh();
    public void openFile(String title);
    public void showNamedMessage(String message);
    public void setPromoEnabled(boolean enabled);
    public void hideAdContainer();
    public void showLongMessage(String message);
    public void showSecondaryNotice();
    public void showPrimaryNotice();
    public void showPlayerTab();
    public FrameLayout getAdContainer();
    public void showTimedNotice();
}
