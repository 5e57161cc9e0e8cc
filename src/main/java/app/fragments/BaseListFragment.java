package app.fragments;

import androidx.annotation.Nullable;

import com.brinodex.app.main.MainActivity;

import java.util.Set;

import app.adapter.SelectableAdapter;
import app.main.ListenerFragment;
import app.ui.BannerConfig;

/**
 * A page of the torrent tabs: one list of torrents through its adapter, with the selection
 * actions TorrentTabsFragment calls on the current page.
 */
public abstract class BaseListFragment<A extends SelectableAdapter> extends ListenerFragment implements BannerConfig {
    @Nullable
    protected A adapter;
    @Nullable
    protected MainActivity activity;

    public abstract void updateActionButtons();

    public abstract void deselectAll();

    public abstract void selectAll();

    public abstract int getSelectedCount();

    @Nullable
    public abstract Set<Long> getSelectedIds();

    public abstract void showSelectionMenu();

    public abstract void setSelectMode(boolean value);

    public abstract void enableSelection();
}
