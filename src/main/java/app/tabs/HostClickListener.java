/*
 * Forwards each click, with the clicked view, to TorrentTabsFragment.callProPromoClick for the
 * fragment given at construction.
 */
package app.tabs;

import android.view.View;

public final class HostClickListener implements View.OnClickListener {
    public final TorrentTabsFragment host;

    public HostClickListener(TorrentTabsFragment torrentTabsFragment) {
        this.host = torrentTabsFragment;
    }

    @Override
    public final void onClick(View it) {
        TorrentTabsFragment.callProPromoClick(this.host, it);
    }
}
