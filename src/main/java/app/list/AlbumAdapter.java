/*
 * Shows albums in a RecyclerView using the queueItem row layout. setAlbums swaps in the whole list
 * and redraws every row. Each bound row takes its title from the album's type field and its
 * subtitle from its name field. A tap passes that album to the AlbumListHost held through a
 * WeakReference, and once the host has been collected the tap does nothing.
 */
package app.list;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import app.base.LayoutIds;
import app.base.ResourceIds2;
import app.library.AlbumListHost;
import app.media.MediaUtils;
import metrics.EventSnapshot;

/**
 * Albums, one row each (album, artist); a tap hands the album to the host.
 */
public class AlbumAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final WeakReference<AlbumListHost> hostRef;
    private List<EventSnapshot> albums = new ArrayList<>();

    public AlbumAdapter(@NonNull WeakReference<AlbumListHost> hostRef) {
        this.hostRef = hostRef;
    }

    @SuppressLint("NotifyDataSetChanged")
    public void setAlbums(@NonNull List<EventSnapshot> list) {
        // The caller's list is kept as the same reference, so changes the caller makes to it later
        // appear only after another notify.
        albums = list;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return albums.size();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(LayoutIds.queueItem, parent, false);
        // An anonymous ViewHolder is enough because onBindViewHolder looks the text views up on
        // itemView at each bind.
        return new RecyclerView.ViewHolder(view) {
        };
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        EventSnapshot album = albums.get(position);
        MediaUtils.setDecodedText(holder.itemView.findViewById(ResourceIds2.titleText), album.type);
        MediaUtils.setDecodedText(holder.itemView.findViewById(ResourceIds2.subtitleText), album.name);
        // The click listener is replaced on every bind, so a recycled row always reports the album
        // it currently shows.
        holder.itemView.setOnClickListener(v -> {
            AlbumListHost host = hostRef.get();
            if (host != null) {
                host.onAlbumSelected(album);
            }
        });
    }
}
