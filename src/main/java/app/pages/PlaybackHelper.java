package app.pages;

import androidx.annotation.NonNull;

import com.brinodex.app.playerservice.PlaybackState;

import app.main.BaseFragment;

/**
 * One page of the audio library tabs. It keeps its own search text: the search bar edits query,
 * a submitted search (setTag) or a cleared one (applyQuery) re-filters the page's list.
 */
public abstract class PlaybackHelper extends BaseFragment {

    @NonNull
    public String query = "";
    /** True while the search bar is open for this page. */
    public boolean deactivated;

    /** Binds the page to the library: fills the list for the first time. */
    public abstract void load();

    /** Reads the page's list again from the library with the current query. */
    public abstract void refresh();

    /** Redraws the list (and its playing row) when another track started. */
    public void update(@NonNull PlaybackState state, boolean positionChanged) {
        if (positionChanged) {
            refresh();
        }
    }

    @NonNull
    public String getQuery() {
        return query;
    }

    public void applyQuery() {
        refresh();
    }

    public void setTag(String value) {
        query = value == null ? "" : value;
        applyQuery();
    }
}
