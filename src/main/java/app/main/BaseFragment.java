package app.main;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.brinodex.app.main.MainActivity;

import app.ads.request.Logger2;
import app.ads.request.Taggable;
import app.base.BaseApplication;

/**
 * Base class for all fragments that need Taggable support.
 *
 * <p>Provides:
 * <ul>
 *   <li>{@link #tag()} implementation using {@link Logger2#tagOf(Object)}</li>
 *   <li>{@link #runOnUi(Runnable)} for main thread execution</li>
 * </ul>
 */
public abstract class BaseFragment extends Fragment implements Taggable
{       
    /**
     * Side effect: when hosted by a MainActivity, this stores it as the application's
     * mainActivity. Code that reads that field then sees this fragment's activity.
     */
    public MainActivity getMainActivity()
    {
        if (getActivity() instanceof MainActivity)
        {
            BaseApplication.getInstance().mainActivity = (MainActivity) getActivity();
            
            return (MainActivity) getActivity();
        }
        else
        {
            // Detached or hosted elsewhere, the fragment falls back to the last stored activity,
            // which may be null.
            return BaseApplication.getInstance().mainActivity;
        }
    }
    
    /**
     * Run code on the UI thread via the owning activity.
     *
     * @param runnable Code to run on UI thread
     */
    public void runOnUi(@NonNull Runnable runnable) {
        Activity activity = getMainActivity();
        // With no activity, the runnable is dropped without running.
        if (activity != null) {
            activity.runOnUiThread(runnable);
        }
    }
    
    // ─────────────────────────────────────────────────────────────────────────
    // Taggable
    // ─────────────────────────────────────────────────────────────────────────
    
    
    @Override
    public String tag() {
        return Logger2.tagOf(this);
    }
}
