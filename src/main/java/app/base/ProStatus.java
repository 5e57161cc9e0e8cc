package app.base;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Pro state of this install, held in memory and set only by the purchase flow: a verified purchase
 * or purchase record reaches applyState through the main activity. Nothing stored grants it.
 */
public final class ProStatus {
    public enum ProState {
        FREE,
        PRO_PAID,
    }

    public interface Listener {
        void onResult(boolean isPro);
    }

    /** Set once the upgrade check has started, so the purchase flow may be offered. */
    public static volatile boolean upgradeAvailable;

    @NonNull
    private static ProState state = ProState.FREE;
    @Nullable
    private static Listener listener;

    private ProStatus() {
    }

    public static synchronized boolean isPro() {
        return state == ProState.PRO_PAID;
    }

    public static boolean getStatus() {
        return isPro();
    }

    public static boolean isUnpaidFree() {
        return !isPro();
    }

    /**
     * Starts the upgrade check: the purchase manager the main screen then creates queries the
     * store, and each change it brings reaches the listener. The current state is reported at once.
     */
    public static void upgrade(@NonNull Activity activity, @NonNull Listener resultListener) {
        synchronized (ProStatus.class) {
            listener = resultListener;
        }
        upgradeAvailable = true;
        resultListener.onResult(isPro());
    }

    /** Asks the active purchase manager to query the store again. */
    public static void refresh(@NonNull Context context) {
        final PurchaseManagerBase manager = PurchaseManagerBase.getActive();
        if (manager != null) {
            manager.refresh();
        }
    }

    /** Ends the session: the listener is dropped and no upgrade is offered until upgrade() runs. */
    public static synchronized void reset() {
        listener = null;
        upgradeAvailable = false;
    }

    /**
     * Returns true if the state changed; the listener then hears the new result. A restored
     * purchase may set pro, but a restore never takes it away.
     */
    public static boolean applyState(@NonNull Context context, @NonNull ProState newState, boolean isRestore) {
        final Listener target;
        synchronized (ProStatus.class) {
            if (state == newState || (isRestore && newState != ProState.PRO_PAID)) {
                return false;
            }
            state = newState;
            target = listener;
        }
        if (target != null) {
            target.onResult(newState == ProState.PRO_PAID);
        }
        return true;
    }
}
