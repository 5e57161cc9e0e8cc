/*
 * Shows the player's queue in a dialog. open loads the player's current tracks into the list
 * adapter, redraws the play mode views and shows the dialog. The owner calls onTrackChanged,
 * onPlayStateChanged and onRepeatModeChanged so the dialog redraws. A click on either mode view
 * cycles the mode through MediaUtils and redraws both views.
 */
package app.playlist;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.base.BaseApplication;
import app.base.LayoutIds;
import app.base.ResourceIds2;
import app.list.ItemListAdapter;
import app.media.MediaUtils;
import app.media2.MediaEntity;

/**
 * The player's queue: the play mode (tap to change it) above the queued tracks; tapping a track
 * plays it.
 */
public class PlaylistDialog extends AppCompatDialog implements View.OnClickListener {

    private static final class QueueAdapter extends ItemListAdapter {
        @Override
        protected void onItemActivated(long ident) {
            // The adapter hands over the activated row's id, and seekTo receives it unchanged.
            BaseApplication.playerState.seekTo(ident);
        }
    }

    private final QueueAdapter adapter = new QueueAdapter();
    private final TextView modeText;
    private final ImageView modeImage;

    public PlaylistDialog(@NonNull Context context) {
        super(context);
        setContentView(LayoutIds.playlistDialog);
        modeText = findViewById(ResourceIds2.titleText);
        modeImage = findViewById(ResourceIds2.repeatButton);
        RecyclerView list = findViewById(ResourceIds2.recyclerView);
        list.setLayoutManager(new LinearLayoutManager(context));
        list.setAdapter(adapter);
        modeText.setOnClickListener(this);
        modeImage.setOnClickListener(this);
        // Drawn once here so the mode views are filled even before open is first called.
        onRepeatModeChanged();
    }

    /** Shows the player's current queue. */
    public void open() {
        setTracks(BaseApplication.playerState.getVideos());
        onRepeatModeChanged();
        show();
    }

    public void setTracks(@Nullable MediaEntity[] tracks) {
        // A null array becomes an empty one, so the list then shows no rows.
        adapter.setItems(tracks == null ? new MediaEntity[0] : tracks);
    }

    public void onTrackChanged() {
        // Only redraws the rows already held; the track array is not reloaded.
        adapter.notifyDataSetChanged();
    }

    public void onPlayStateChanged() {
        adapter.notifyDataSetChanged();
    }

    public void onRepeatModeChanged() {
        MediaUtils.updateRepeatViews(modeText, modeImage);
    }

    @Override
    public void onClick(View view) {
        // Both mode views share this handler, so a tap on either cycles the mode exactly once.
        MediaUtils.cycleRepeatMode();
        onRepeatModeChanged();
    }
}
