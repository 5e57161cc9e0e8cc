/*
 * When run, passes the list captured at construction to TorrentTabsFragment.callOnTorrentsDeleted
 * for the stored fragment. The list is kept by reference, not copied.
 */
package app.tabs;

import java.util.ArrayList;

public final class HostItemsRunnable implements Runnable {
    public final TorrentTabsFragment host;
    public final ArrayList items;

    public HostItemsRunnable(TorrentTabsFragment torrentTabsFragment, ArrayList items) {
        this.host = torrentTabsFragment;
        this.items = items;
    }

    @Override
    public final void run() {
        TorrentTabsFragment.callOnTorrentsDeleted(this.host, this.items);
    }
}
