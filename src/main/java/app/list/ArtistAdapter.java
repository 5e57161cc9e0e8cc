/*
 * Flattens artists and their expanded content into one list of rows for a RecyclerView. setArtists
 * rebuilds the rows so that each ScopeQuery is followed, when its isDirty flag is set, by the
 * values of its collectEntries results. onBindViewHolder draws those values as EventSnapshot or
 * MediaEntity rows indented by two or four spaces. Tapping an artist flips its flag, records the
 * new state in the host's artistStates under the artist's packageName, and rebuilds all rows.
 * Tapping a MediaEntity row plays it through BaseApplication.playerState.
 */
package app.list;

import android.annotation.SuppressLint;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import app.base.BaseApplication;
import app.base.LayoutIds;
import app.base.ResourceIds2;
import app.library.ArtistListHost;
import app.media.MediaUtils;
import app.media2.MediaEntity;
import metrics.EventSnapshot;
import metrics.QueryResult;
import metrics.ScopeQuery;

/**
 * Artists (name and albums); a tapped artist expands to its albums and their tracks, a tapped
 * track plays. Expanded artists are remembered by the host.
 */
public class ArtistAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final WeakReference<ArtistListHost> hostRef;
    private List<ScopeQuery> artists = new ArrayList<>();
    /** Flat rows: ScopeQuery, EventSnapshot or MediaEntity. */
    private final List<Object> rows = new ArrayList<>();

    public ArtistAdapter(@NonNull WeakReference<ArtistListHost> hostRef) {
        this.hostRef = hostRef;
    }

    @SuppressLint("NotifyDataSetChanged")
    public void setArtists(@NonNull List<ScopeQuery> list) {
        artists = list;
        // Rows are rebuilt from scratch each time, so positions shift whenever an artist expands
        // or collapses: artist A expanded with two entries, then artist B, gives rows A, e1, e2,
        // B.
        rows.clear();
        for (ScopeQuery artist : artists) {
            rows.add(artist);
            if (artist.isDirty()) {
                for (QueryResult entry : artist.collectEntries()) {
                    rows.add(entry.value);
                }
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(LayoutIds.queueItem, parent, false);
        return new RecyclerView.ViewHolder(view) {
        };
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        Object row = rows.get(position);
        String title;
        String subtitle;
        // The row kind is chosen by instanceof, and anything that is neither a ScopeQuery nor an
        // EventSnapshot is cast to MediaEntity. An entry value of any other type would fail that
        // cast.
        if (row instanceof ScopeQuery) {
            ScopeQuery artist = (ScopeQuery) row;
            title = artist.packageName;
            // The names are joined with a comma and a space, e.g. [X, Y] gives "X, Y".
            subtitle = TextUtils.join(", ", artist.names);
        } else if (row instanceof EventSnapshot) {
            title = "  " + ((EventSnapshot) row).type;
            subtitle = "";
        } else {
            title = "    " + ((MediaEntity) row).getMediaName();
            subtitle = "";
        }
        MediaUtils.setDecodedText(holder.itemView.findViewById(ResourceIds2.titleText), title);
        MediaUtils.setDecodedText(holder.itemView.findViewById(ResourceIds2.subtitleText), subtitle);
        holder.itemView.setOnClickListener(v -> onRowClick(row));
    }

    private void onRowClick(Object row) {
        if (row instanceof ScopeQuery) {
            ScopeQuery artist = (ScopeQuery) row;
            // The flag is flipped before the host is written, so the host stores the new state.
            // When the host is gone, only the artist's own flag changes.
            artist.setDirty(!artist.isDirty());
            ArtistListHost host = hostRef.get();
            if (host != null) {
                host.artistStates.put(artist.packageName, artist.isDirty());
            }
            // Rebuilding from the same artist list re-reads every flag, so the tapped artist's
            // entries appear or vanish. EventSnapshot rows fall through both branches and ignore
            // taps.
            setArtists(artists);
        } else if (row instanceof MediaEntity) {
            BaseApplication.playerState.playVideo(((MediaEntity) row).getId());
        }
    }
}
