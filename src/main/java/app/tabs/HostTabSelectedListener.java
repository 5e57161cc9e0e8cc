/*
 * Serves as the TabLayoutMediator tab configuration strategy. The mediator calls it for each tab
 * with the tab's position, and it forwards both to TorrentTabsFragment.callStyleTab for the stored
 * fragment.
 */
package app.tabs;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

public final class HostTabSelectedListener implements TabLayoutMediator.TabConfigurationStrategy {
    public final TorrentTabsFragment host;

    public HostTabSelectedListener(TorrentTabsFragment torrentTabsFragment) {
        this.host = torrentTabsFragment;
    }

    @Override
    public final void onConfigureTab(TabLayout.Tab tab, int position) {
        TorrentTabsFragment.callStyleTab(this.host, tab, position);
    }
}
