/*
 * When run, calls TorrentTabsFragment.callUpdateActionBar for the fragment stored at construction.
 */
package app.tabs;

public final class HostUpdateRunnable implements Runnable {
    public final TorrentTabsFragment host;

    public HostUpdateRunnable(TorrentTabsFragment torrentTabsFragment) {
        this.host = torrentTabsFragment;
    }

    @Override
    public final void run() {
        TorrentTabsFragment.callUpdateActionBar(this.host);
    }
}
