/*
 * Shows the album grid for the search query held by the host and rebuilds it whenever the host
 * calls load or refresh. When the grid reports a selection, it opens that album's track screen.
 * The grid exists only between onCreateView and onDestroyView.
 */
package fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brinodex.app.audioplayer.activity.AlbumTracksActivity;
import com.brinodex.app.audioplayer.view.AlbumGridView;

import app.library.AlbumListHost;
import metrics.EventSnapshot;

/**
 * Albums page: every album whose name or artist matches the search; a tapped album opens its
 * track list.
 */
public class AlbumsFragment extends AlbumListHost {

    private AlbumGridView gridView;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        gridView = new AlbumGridView(inflater.getContext(), null);
        gridView.setCallback(this);
        // Filters by the current query right away, so a search entered before the view existed
        // still applies.
        refresh();
        return gridView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        gridView.release();
        // Clearing the field turns later refresh calls into no-ops until a new view is made.
        gridView = null;
    }

    @Override
    public void load() {
        refresh();
    }

    @Override
    public void refresh() {
        if (gridView != null) {
            gridView.updateAlbums(query);
        }
    }

    @Override
    public void onAlbumSelected(@NonNull EventSnapshot album) {
        AlbumTracksActivity.start(requireContext(), album);
    }
}
