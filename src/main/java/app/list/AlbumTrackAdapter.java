/*
 * Lists MediaEntity tracks in queueItem rows through MediaViewHolder, and setTracks replaces the
 * list and redraws all rows. A row is drawn as active when its track id equals
 * PlaybackState.albumId. A tap sends that track's id to the ProgressListener's onProgress.
 * getTracks and findTrack let callers read the current list by id.
 */
package app.list;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import app.base.LayoutIds;
import app.holder.MediaViewHolder;
import app.media.PlaybackState;
import app.media2.MediaEntity;
import callback.ProgressListener;

/**
 * Tracks of one album; the playing one is marked, and a tapped one is handed to the listener by
 * its id.
 */
public class AlbumTrackAdapter extends RecyclerView.Adapter<MediaViewHolder> {
    private final ProgressListener listener;
    private List<MediaEntity> tracks = new ArrayList<>();

    public AlbumTrackAdapter(@NonNull ProgressListener listener) {
        this.listener = listener;
    }

    @SuppressLint("NotifyDataSetChanged")
    public void setTracks(@NonNull List<MediaEntity> list) {
        tracks = list;
        notifyDataSetChanged();
    }

    /** Ids of the tracks in list order. */
    @NonNull
    public long[] getTracks() {
        // A fresh array is built on each call: tracks with ids 7, 3 and 9 give {7, 3, 9}, and an
        // empty list gives an empty array.
        long[] ids = new long[tracks.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = tracks.get(i).getId();
        }
        return ids;
    }

    @Nullable
    public MediaEntity findTrack(long id) {
        // A linear scan returns the first track with the id, so of duplicate ids the earliest one
        // wins; null when none match.
        for (MediaEntity track : tracks) {
            if (track.getId() == id) {
                return track;
            }
        }
        return null;
    }

    @Override
    public int getItemCount() {
        return tracks.size();
    }

    @NonNull
    @Override
    public MediaViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(LayoutIds.queueItem, parent, false);
        return new MediaViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull MediaViewHolder holder, int position) {
        MediaEntity track = tracks.get(position);
        // PlaybackState.albumId is read at bind time, so when it changes the mark moves only after
        // the rows are bound again, e.g. through setTracks.
        holder.bind(track, track.getId() == PlaybackState.albumId);
        holder.itemView.setOnClickListener(v -> listener.onProgress(track.getId()));
    }
}
