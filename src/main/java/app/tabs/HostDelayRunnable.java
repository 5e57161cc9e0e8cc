/*
 * When run, calls TorrentTabsFragment.callLoadTorrents for the stored fragment, passing the delay
 * that was fixed at construction.
 */
package app.tabs;

public final class HostDelayRunnable implements Runnable {
    public final TorrentTabsFragment host;
    public final long delay;

    public HostDelayRunnable(TorrentTabsFragment torrentTabsFragment, long delay) {
        this.host = torrentTabsFragment;
        this.delay = delay;
    }

    @Override
    public final void run() {
        TorrentTabsFragment.callLoadTorrents(this.host, this.delay);
    }
}
