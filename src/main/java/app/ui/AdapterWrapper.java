/*
 * Every argument except normalAdapter is ignored, including the anchor, the activity, the list,
 * the layout and id resources and the config. Callers therefore get back the same adapter object
 * they passed in, and it keeps its own view holders.
 */
package app.ui;

import android.app.Activity;
import android.view.View;

import androidx.annotation.IdRes;
import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Returns the given adapter unchanged.
 */
public class AdapterWrapper {
    public static RecyclerView.Adapter<? extends RecyclerView.ViewHolder> wrapAdapter(View anchor, @NonNull Activity activity,
            @NonNull RecyclerView.Adapter<? extends RecyclerView.ViewHolder> normalAdapter,
            @NonNull RecyclerView recyclerView, @LayoutRes int normalLayoutId, @IdRes int prepId, @IdRes int cellId, @IdRes int titleId,
            BannerConfig config) {
        return normalAdapter;
    }
}
