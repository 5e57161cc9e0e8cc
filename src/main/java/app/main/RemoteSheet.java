/*
 * Drives a bottom sheet that offers to add a pending URL either through the core service or
 * through the listener. showWith stores the URL and expands the sheet, and a click on either
 * button consumes it and hides the sheet. Reaching the hidden state clears the URL and notifies
 * the listener. bindViews looks up the sheet and buttons in the main activity, so it needs that
 * activity's layout in place. unbind detaches the state callback and drops the behavior, so a
 * later bindViews binds afresh.
 */
package app.main;

import android.view.View;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brinodex.app.service.CoreServiceHandle;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import app.analytics.EventTracker;
import app.base.BaseApplication;
import app.base.ResourceIds2;

public class RemoteSheet implements View.OnClickListener
{
    private final RemoteListener listener;
    /**
     * Null until bindViews finds the sheet view, and null again after unbind. Every show and hide
     * is skipped while it is null.
     */
    @Nullable
    private BottomSheetBehavior<View> sheetBehavior;
    /**
     * Read and written only under this object's lock. It is set by showWith and cleared when the
     * sheet becomes hidden.
     */
    @Nullable
    private String pendingText;
    private final BottomSheetBehavior.BottomSheetCallback sheetCallback = new BottomSheetBehavior.BottomSheetCallback()
    {
        @Override
        public void onSlide(@NonNull View view, float slideOffset)
        {

        }

        @Override
        public void onStateChanged(@NonNull View bottomSheet, int newState) {
            // Only the hidden state counts as closing. Collapsing or dragging leaves the pending
            // URL in place.
            if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                setPendingText(null);
                listener.onClosed();
            }
        }
    };
    
    public RemoteSheet(RemoteListener listeners) {
        this.listener = listeners;
    }
    
    @MainThread
    private void hideSheet() {
        if (sheetBehavior != null) {
            sheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        }
    }
    
    private void setPendingText(@Nullable String text) {
        synchronized (this) {
            pendingText = text;
        }
    }
    
    @MainThread
    private void showSheet() {
        if (sheetBehavior != null) {
            sheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        }
    }
    
    @Nullable
    String getPendingText() {
        synchronized (this) {
            return pendingText;
        }
    }
    
    @MainThread
    void bindViews()
    {
        boolean bound = false;
        
        // Skipped when already bound, so repeated calls don't register the state callback twice.
        if (sheetBehavior == null) {
            View sheet = BaseApplication.getInstance().mainActivity.findViewById(ResourceIds2.remote_sheet);
            
            if (sheet != null) {
                sheetBehavior = BottomSheetBehavior.from(sheet);
                bound = true;
            }
        }
        
        // Runs on every call, bound or not, so each bindViews starts from a hidden sheet.
        hideSheet();
        
        if (bound) {
            // The callback is attached only when this call created the behavior, pairing with its
            // removal in unbind.
            sheetBehavior.addBottomSheetCallback(sheetCallback);
        }
        
        View remoteBt = BaseApplication.getInstance().mainActivity.findViewById(ResourceIds2.add_remote_button);
        
        if (remoteBt != null) {
            remoteBt.setOnClickListener(this);
        }
        
        View localBt =BaseApplication.getInstance().mainActivity.findViewById(ResourceIds2.add_local_button);
        
        if (localBt != null) {
            localBt.setOnClickListener(this);
        }
    }
    
    @MainThread
    boolean isVisible() {
        return sheetBehavior != null && sheetBehavior.getState() != BottomSheetBehavior.STATE_HIDDEN;
    }

    @MainThread
    void showWith(@NonNull String url) {
        setPendingText(url);
        showSheet();
    }
    
    @MainThread
    void unbind() {
        if (sheetBehavior != null) {
            sheetBehavior.removeBottomSheetCallback(sheetCallback);
            sheetBehavior = null;
        }
    }
    
    @Override
    public void onClick(View view) {
        String pending = getPendingText();
        
        // With no pending URL, a click does nothing except hide the sheet.
        if (pending != null) {
            if (view.getId() == ResourceIds2.add_remote_button) {
                EventTracker.reportEvent(BaseApplication.getInstance().mainActivity, "remote", "add_remote_button");
                // The pending URL is passed as both string arguments.
                CoreServiceHandle.instance.addTorrent(true, pending, pending);

            } else {
                // Any view other than the remote button takes this branch, and the local button is
                // the only other view given this listener.
                EventTracker.reportEvent(BaseApplication.getInstance().mainActivity, "remote", "add_local_button");
                listener.onAddLocal(pending);
            }
        }
        
        // Once the sheet reaches the hidden state, the sheet callback clears the pending URL and
        // calls onClosed.
        hideSheet();
    }
}
