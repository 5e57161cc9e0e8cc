/*
 * Subclasses implement initialize and terminate against a store, calling onManagerInitialized2
 * once connected and onManagerTerminated2 once ended; those two keep the static active slot and
 * the host's registration in step. ProStatus.refresh reaches the manager through getActive, and
 * refresh just runs initialize again on the same activity. Found pro states go through
 * reportState, which hands them to a Host activity's dialog or straight to ProStatus.applyState.
 * The activity is held weakly, so once it is collected, refresh and reportState do nothing.
 */
package app.base;

import android.app.Activity;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.ref.WeakReference;

import app.ads.request.Logger2;
import app.ads.request.Taggable;
import app.purchase.ProductDefinition;
import app.purchase.ProductRegistration;
import app.purchase.PurchaseListener;

/**
 * A store connection for one activity. Once ready it registers with its host (the main activity),
 * which hands it to the upgrade handler; when it ends it unregisters.
 */
public abstract class PurchaseManagerBase implements Taggable {
    /** What the main activity offers a purchase manager. */
    public interface Host {
        /**
         * Called from onManagerInitialized2 with the manager that just became ready.
         */
        void registerCallback(@NonNull PurchaseManagerBase callback);

        void unregisterCallback(@NonNull PurchaseManagerBase callback);

        /**
         * reportState passes the provider as message and the restore flag as flag.
         */
        void showDialog(@NonNull ProStatus.ProState state, @Nullable String message, boolean flag);
    }

    /**
     * volatile, so a read on any thread sees the manager last written here.
     */
    @Nullable
    private static volatile PurchaseManagerBase active;

    /**
     * Weak, so a manager that outlives its activity does not keep it in memory.
     */
    @NonNull
    private final WeakReference<Activity> activityRef;

    protected PurchaseManagerBase(@NonNull Activity activity) {
        activityRef = new WeakReference<>(activity);
    }

    /** The manager that last became ready and has not ended since. */
    @Nullable
    static PurchaseManagerBase getActive() {
        return active;
    }

    @Nullable
    public Activity getActivity() {
        return activityRef.get();
    }

    @MainThread
    public abstract void initialize(@NonNull Activity activity);

    @MainThread
    public abstract void terminate();

    @Nullable
    public abstract ProductRegistration registerProducts(@NonNull PurchaseListener listener,
                                                         @NonNull ProductDefinition[] products);

    /**
     * Only terminates; unregistering from the host and clearing active happen when
     * onManagerTerminated2 runs.
     */
    @MainThread
    public void dispose() {
        terminate();
    }

    /** Connects again, so the registered products are queried anew. */
    @MainThread
    public void refresh() {
        final Activity activity = getActivity();
        if (activity != null) {
            initialize(activity);
        }
    }

    /** Tells the host about a pro state the purchase flow found. */
    public void reportState(@NonNull ProStatus.ProState state, @Nullable String provider, boolean isRestore) {
        final Activity activity = getActivity();
        if (activity instanceof Host) {
            ((Host) activity).showDialog(state, provider, isRestore);
        } else if (activity != null) {
            ProStatus.applyState(activity, state, isRestore);
        }
    }

    @MainThread
    protected void onManagerInitialized2() {
        active = this;
        final Activity activity = getActivity();
        if (activity instanceof Host) {
            ((Host) activity).registerCallback(this);
        }
    }

    @MainThread
    protected void onManagerTerminated2() {
        // Only cleared when this is still the active one: if manager A ends after manager B became
        // ready, B stays active.
        if (active == this) {
            active = null;
        }
        final Activity activity = getActivity();
        if (activity instanceof Host) {
            ((Host) activity).unregisterCallback(this);
        }
    }

    protected void logDebug(@NonNull String message) {
        Logger2.logDebug(this, message);
    }

    protected void logInfo(@NonNull String message) {
        Logger2.logInfo(this, message);
    }

    protected void logWarning(@NonNull String message) {
        Logger2.logWarn(this, message);
    }

    protected void logError(@NonNull Throwable tr) {
        Logger2.logErrorThrowable(this, tr);
    }

    /**
     * Logs at warning level, unlike logError, which logs at error level.
     */
    protected void logException(@NonNull Throwable tr) {
        Logger2.logWarnThrowable(this, tr);
    }

    @Override
    public String tag() {
        return Logger2.tagOf(this);
    }
}
