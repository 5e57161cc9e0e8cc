/*
 * Supplies ViewPager2 with one page per LibraryTab constant, in declaration order. createFragment
 * builds each page through the FragmentManager's FragmentFactory from the tab's class name. It
 * casts the page to PlaybackHelper and stores it in a SparseArray by position, which getPage reads
 * back and setPage can overwrite.
 */
package app.list;

import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import app.media.LibraryTab;
import app.pages.PlaybackHelper;

/**
 * Pages of the audio library: one fragment per LibraryTab, created from its class name. Created
 * pages are kept by position so that the tabs can reach them.
 */
public class TabPagerAdapter extends FragmentStateAdapter {

    private final FragmentActivity activity;
    private final FragmentManager fragmentManager;
    private final SparseArray<PlaybackHelper> pages = new SparseArray<>();

    public TabPagerAdapter(@NonNull FragmentActivity activity, @NonNull FragmentManager fragmentManager,
                           @NonNull Lifecycle lifecycle) {
        super(fragmentManager, lifecycle);
        this.activity = activity;
        this.fragmentManager = fragmentManager;
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        Fragment fragment = fragmentManager.getFragmentFactory()
                .instantiate(activity.getClassLoader(), LibraryTab.values()[position].className);
        // The cast requires every tab class to extend PlaybackHelper. A page that
        // FragmentStateAdapter restores from saved state, without calling createFragment, is not
        // recorded here unless setPage is called for it.
        setPage(position, (PlaybackHelper) fragment);
        return fragment;
    }

    @Override
    public int getItemCount() {
        return LibraryTab.values().length;
    }

    @Nullable
    public PlaybackHelper getPage(int position) {
        // Gives null for a position whose page has not been created or recorded yet.
        return pages.get(position);
    }

    public void setPage(int position, PlaybackHelper page) {
        pages.put(position, page);
    }
}
