/*
 * Forwards each activity result, cast to ActivityResult, to the owning controller's
 * onExternalPlayerResult.
 */
package app.main;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

/**
 * ActivityResultCallback -> MainController.dispatchExternalResult.
 */
public final class ActivityResultForwarder implements ActivityResultCallback { 
    public final MainController owner;
    public ActivityResultForwarder(MainController o) { owner = o; }
    /**
     * The interface is implemented without a type argument, so the result arrives as Object and is
     * cast here.
     */
    @Override public void onActivityResult(Object r) { owner.onExternalPlayerResult((ActivityResult) r); }
}
