package app.base;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.snackbar.Snackbar;

import app.ads.request.Logger2;
import app.ads.request.Taggable;
import app.dialogs.WaitDialog;

/**
 * Base of the app's activities: sets the layout that {@link #getLayoutRes()} names, then lets the
 * subclass bind its views in {@link #initViews(Bundle)}.
 */
public abstract class BaseActivity extends AppCompatActivity implements Taggable {
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    @Nullable
    private WaitDialog waitDialog;

    @LayoutRes
    protected abstract int getLayoutRes();

    protected abstract void initViews(Bundle savedInstanceState);

    /**
     * Asked before the layout is set: true stops the setup here (the activity is being closed or
     * another instance already does the work).
     */
    protected boolean isDialogEnabled() {
        return false;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isDialogEnabled()) {
            return;
        }
        setContentView(getLayoutRes());
        initViews(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        uiHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /** Shows a short snackbar with the string resource on the given view. */
    public void showSnackbarRes(@NonNull View view, @StringRes int textRes) {
        Snackbar.make(view, textRes, Snackbar.LENGTH_SHORT).show();
    }

    /** Shows a short snackbar with the text on the given view. */
    public void showSnackbarText(@NonNull View view, @NonNull String text) {
        showSnackbarTextLength(view, text, Snackbar.LENGTH_SHORT);
    }

    /** Shows a snackbar with the text for the given length (a Snackbar constant or milliseconds). */
    public void showSnackbarTextLength(@NonNull View view, @NonNull String text, int length) {
        Snackbar.make(view, text, length).show();
    }

    @Override
    public String tag() {
        return Logger2.tagOf(this);
    }

    public void logDebug(@NonNull String message) {
        Logger2.logDebug(this, message);
    }

    public void logError(@NonNull String message) {
        Logger2.logError(this, message);
    }

    public void logError(@NonNull Throwable error) {
        Logger2.logErrorThrowable(this, error);
    }

    /**
     * Shows a wait dialog (with the message, unless 0) that closes by itself once the condition is
     * satisfied. A dialog already showing takes the condition too.
     */
    public void showWaitDialog(@StringRes int messageRes, @NonNull WaitDialog.Condition condition) {
        if (waitDialog == null) {
            waitDialog = new WaitDialog(this, () -> waitDialog = null);
            if (messageRes != 0) waitDialog.setMessage(messageRes);
            waitDialog.addCondition(condition);
            waitDialog.show();
        } else {
            waitDialog.addCondition(condition);
        }
    }

    /** Called on stop: a wait dialog still up stops polling, so its conditions don't act while stopped. */
    public void releaseBindings() {
        if (waitDialog != null) {
            waitDialog.cancel();
            waitDialog = null;
        }
    }

    /** Runs the runnable on the UI thread. */
    public void runOnUi(@NonNull Runnable runnable) {
        runOnUiThread(runnable);
    }

    /** Runs the runnable on the UI thread after the delay; dropped once the activity is destroyed. */
    public void runDelayed(@NonNull Runnable runnable, long delayMillis) {
        uiHandler.postDelayed(runnable, delayMillis);
    }
}
