/*
 * Failure listener that hands each exception it receives, unchanged, to the controller's
 * onDynamicLinkFailure.
 */
package app.main;

import com.google.android.gms.tasks.OnFailureListener;

/**
 * OnFailureListener.
 */
public final class FailureForwarder implements OnFailureListener {
    public final MainController owner;
    public FailureForwarder(MainController o) { owner = o; }
    @Override public void onFailure(Exception e) { owner.onDynamicLinkFailure(e); }
}
