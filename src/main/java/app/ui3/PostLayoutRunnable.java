/*
 * Runnable posted by ConnectionStatusFragment.onResume; when run, it reapplies the fragment's
 * toolbar and theme setup through refreshUi.
 */
package app.ui3;

public final class PostLayoutRunnable implements Runnable {
    public final ConnectionStatusFragment fragment;

    @Override
    public final void run() {
        ConnectionStatusFragment.refreshUi(fragment);
    }

    public PostLayoutRunnable(ConnectionStatusFragment connectionStatusFragment) {
        this.fragment = connectionStatusFragment;
    }
}
