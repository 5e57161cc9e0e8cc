/*
 * Builds the main tab bar, fills the shared page map keyed by tab index, and moves the banner
 * controller's container view into a given layout. setupTabs adds four custom tab views in a fixed
 * order, and registerFragments puts one page at each index from 0 to 3, so a tab's position
 * matches its page's key. attachContent can be called again with a new layout, because it detaches
 * the container from any earlier parent first.
 */
package app.main;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.brinodex.app.main.MainActivity;
import com.google.android.material.tabs.TabLayout;

import java.util.HashMap;

import app.base.AppResourceIds;
import app.base.LayoutIds;
import app.base.ResourceIds;
import app.base.ResourceIds2;
import app.media.PlayerTabsFragment;
import app.media4.MediaListFragment;
import app.tabs.TorrentTabsFragment;
import app.ui.BannerController;
import app.ui3.ConnectionStatusFragment;

/**
 * Tab setup, page registration and banner container attachment.
 */
public class MainTabs
{
    /**
     * Shared static map keyed by tab index. Calling registerFragments again replaces the four
     * entries with new page objects.
     */
    public static HashMap<Integer, BasePage> fragments = new HashMap<>();

    /**
     * Move the ad controller's container view into the given layout,
     * detaching it from its previous parent first.
     */
    public static void attachContent(MainController mc, FrameLayout contentView)
    {
        if (contentView != null) {
            // The target is emptied first, so repeated calls don't stack views in it.
            contentView.removeAllViews();

            BannerController manager = mc.getAdController();
            if (manager != null) {
                View managerView = manager.getContainer();
                
                if (managerView != null) {
                    // A view can have only one parent, so addView would throw
                    // IllegalStateException while the container is still attached elsewhere. The
                    // old parent is emptied of all its children, not just this view.
                    ViewGroup parent = (ViewGroup) managerView.getParent();
                    if (parent != null) {
                        parent.removeAllViews();
                    }
                    
                    contentView.addView(managerView);
                }
            }
        }
    }
    
    // ═══════════════════════════════════════════════════════════════════════
    // SETUP
    // ═══════════════════════════════════════════════════════════════════════

    /**
     * Add the four tabs, each with an icon and a title.
     */
    public static void setupTabs(MainActivity host, TabLayout layout) {
        // Exactly four tabs, in the same index order as the pages in registerFragments.
        for (int i = 0; i < 4; i++) {
            View item = View.inflate(host, LayoutIds.tab_item, null);

            ImageView tabIcon = item.findViewById(ResourceIds2.tab_icon);
            TextView tabTitle = item.findViewById(ResourceIds2.tab_label);

            // Index 0 is torrents, 1 is media, 2 is player, and the final else (here only index 3)
            // is connection.
            if (i == 0) {
                tabIcon.setBackgroundResource(ResourceIds.ic_cloud);
                tabTitle.setText(AppResourceIds.tab_torrents);
            }
            else if (i == 1) {
                tabIcon.setBackgroundResource(ResourceIds.ic_media);
                tabTitle.setText(AppResourceIds.tab_media);
            }
            else if (i == 2) {
                tabIcon.setBackgroundResource(ResourceIds.ic_tv);
                tabTitle.setText(AppResourceIds.tab_player);
            }
            else {
                tabIcon.setBackgroundResource(ResourceIds.ic_phone);
                tabTitle.setText(AppResourceIds.tab_connection);
            }

            TabLayout.Tab tab = layout.newTab();
            tab.setCustomView(item);
            layout.addTab(tab);
        }
    }

    public static void registerFragments()
    {
        fragments.put(0, new TorrentTabsFragment());
        fragments.put(1, new MediaListFragment());
        fragments.put(2, new PlayerTabsFragment());
        fragments.put(3, new ConnectionStatusFragment());
    }
}
