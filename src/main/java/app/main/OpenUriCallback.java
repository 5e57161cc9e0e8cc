/*
 * String callback that passes each received URI, unchanged, to the controller's
 * openTorrentAndRefresh.
 */
package app.main;

/**
 * callbacks.StringCallback -> MainController.openTorrentFromUri.
 */
public final class OpenUriCallback implements callbacks.StringCallback {
    public final MainController owner;
    public OpenUriCallback(MainController o) { owner = o; }
    @Override public void onValue(String uri) { owner.openTorrentAndRefresh(uri); }
}
