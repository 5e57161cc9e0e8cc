/*
 * Lists the library tracks that match the host's search query in a vertical list, and plays a
 * tapped track. Unlike the album and artist pages, the adapter belongs to the fragment, not to the
 * view, so refresh works even while no list is shown.
 */
package fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;


import java.util.List;

import app.base.BaseApplication;
import app.list.ItemListAdapter;
import app.media.MediaLibrary;
import app.media.PlaybackState;
import app.media2.MediaEntity;
import app.pages.PlaybackHelper;

/**
 * Songs page: every track of the library that matches the search; a tapped song plays.
 */
public class SongsFragment extends PlaybackHelper {

    /**
     * Static, so it keeps no reference to the fragment; a tap plays the item by its id through the
     * shared player state.
     */
    private static final class SongAdapter extends ItemListAdapter {
        @Override
        protected void onItemActivated(long ident) {
            // As an album's track list does: the library follows the player again (autoAdvance off).
            PlaybackState.autoAdvance = false;
            BaseApplication.playerState.playVideo(ident);
        }
    }

    /**
     * Made with the fragment, so refresh can fill it before onCreateView and after the list is
     * gone.
     */
    private final SongAdapter adapter = new SongAdapter();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        RecyclerView list = new RecyclerView(inflater.getContext());
        list.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        list.setAdapter(adapter);
        refresh();
        return list;
    }

    @Override
    public void load() {
        refresh();
    }

    @Override
    public void refresh() {
        List<MediaEntity> tracks = MediaLibrary.getInstance().searchTracks(query);
        // Each refresh replaces the adapter's items with the whole result of a new search, turned
        // into the array that setItems takes.
        adapter.setItems(tracks.toArray(new MediaEntity[0]));
    }
}
