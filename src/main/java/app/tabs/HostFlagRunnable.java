/*
 * When run, calls TorrentTabsFragment.callUpdateBottomBar for the stored fragment with the boolean
 * that was captured at construction.
 */
package app.tabs;

public final class HostFlagRunnable implements Runnable {
    public final TorrentTabsFragment host;
    public final boolean flag;

    public HostFlagRunnable(TorrentTabsFragment torrentTabsFragment, boolean flag) {
        this.host = torrentTabsFragment;
        this.flag = flag;
    }

    @Override
    public final void run() {
        TorrentTabsFragment.callUpdateBottomBar(this.host, this.flag);
    }
}
