package app.base;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the app's activities: sets the layout that {@link #getLayoutRes()} names, then lets the
 * subclass bind its views in {@link #initViews(Bundle)}.
 */
public abstract class BaseActivity extends AppCompatActivity {
    private final Handler uiHandler = new Handler(Looper.getMainLooper());

    @LayoutRes
    protected abstract int getLayoutRes();

    protected abstract void initViews(Bundle savedInstanceState);

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutRes());
        initViews(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        uiHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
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
