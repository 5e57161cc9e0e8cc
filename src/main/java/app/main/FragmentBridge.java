package app.main;

import android.os.Bundle;

import androidx.annotation.MainThread;

import app.base.TorrentSelector;

/**
 * Exposes the protected instance switching and save/restore methods of
 * {@link app.base.TorrentSelector} to this package.
 */
public class FragmentBridge extends TorrentSelector
{
    /**
     * Package-private, so only code in this package can create the bridge.
     */
    FragmentBridge() {
        super();
    }

    // ═══════════════════════════════════════════════════════════════════════
    // FRAGMENT LIFECYCLE
    // ═══════════════════════════════════════════════════════════════════════

    /**
     * Switches the selector instance from this one to none.
     */
    @MainThread
    void detach() {
        // This instance goes in the second argument position, the instance being replaced. No new
        // instance takes its place.
        TorrentSelector.switchInstance(null, this);
    }

    /**
     * Switches the selector instance to this one.
     */
    @MainThread
    void attach() {
        // This instance goes in the first argument position, with no previous instance given.
        TorrentSelector.switchInstance(this, null);
    }

    /**
     * Forwards to {@link TorrentSelector#restoreState(Bundle)}.
     */
    void restoreState2(Bundle state) {
        restoreState(state);
    }

    /**
     * Forwards to {@link TorrentSelector#saveState(Bundle)}.
     */
    void saveState2(Bundle state) {
        saveState(state);
    }
}
