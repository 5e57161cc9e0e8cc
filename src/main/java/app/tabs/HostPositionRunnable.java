/*
 * When run, calls TorrentTabsFragment.callStopIfCurrent for the stored fragment, passing the
 * position value that was fixed at construction.
 */
package app.tabs;

public final class HostPositionRunnable implements Runnable {
    public final TorrentTabsFragment host;
    public final long position;

    public HostPositionRunnable(TorrentTabsFragment torrentTabsFragment, long position) {
        this.host = torrentTabsFragment;
        this.position = position;
    }

    @Override
    public final void run() {
        TorrentTabsFragment.callStopIfCurrent(this.host, this.position);
    }
}
