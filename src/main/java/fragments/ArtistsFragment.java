/*
 * Shows the artist list for the host's current search query and refreshes it when the host calls
 * load or refresh. The view exists only between onCreateView and onDestroyView; refresh does
 * nothing outside that span.
 */
package fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brinodex.app.audioplayer.view.ArtistListView;

import app.library.ArtistListHost;

/**
 * Artists page: every artist whose name matches the search, each expanding to its albums.
 */
public class ArtistsFragment extends ArtistListHost {

    private ArtistListView listView;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        listView = new ArtistListView(inflater.getContext(), null);
        listView.setCallback(this);
        // Applies the current query to the new list at once, since any earlier refresh was
        // skipped.
        refresh();
        return listView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        listView.release();
        listView = null;
    }

    @Override
    public void load() {
        refresh();
    }

    @Override
    public void refresh() {
        if (listView != null) {
            listView.updateArtists(query);
        }
    }
}
