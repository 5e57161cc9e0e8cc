/*
 * Fragment base that subscribes itself to the current TorrentSelector while its view exists and
 * passes every selector callback, with itself, to ListenerHelper. Registration happens in
 * onViewCreated and removal in onDestroyView, so the subscription spans the view's lifetime. If
 * getInstance returns null at either point, that step is skipped.
 */
package app.main;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.base.ListenerHelper;
import app.base.TorrentSelector;
import app.media2.FileEntry;
import app.media2.TorrentEntity;

/**
 * Fragment that automatically registers with TorrentSelector
 * when the view is created, and unregisters when destroyed.
 */
public abstract class ListenerFragment extends BaseFragment implements TorrentSelector.Listener
{
    @Override
    public void onSelectionChanged(TorrentEntity torrent, FileEntry file, long[] torrentIds) {
        ListenerHelper.notifySelection(this, torrent, file, torrentIds);
    }
    
    @Override
    public void onTorrentSelected(TorrentEntity torrent) {
        ListenerHelper.clearTorrent(this, torrent);
    }
    
    @Override
    public void onTorrentIdsChanged(long[] ids) {
        ListenerHelper.notifyTorrentIds(this, ids);
    }
    
    @Override
    public void onTreeUpdated(long torrentId) {
        ListenerHelper.notifyTorrentId(this, torrentId);
    }
    
    @Override
    public void onTorrentChanged(TorrentEntity torrent) {
        ListenerHelper.notifyTorrentIfPresent(this, torrent);
    }
    
    @Override
    public void onDestroyView() {
        // Looked up again rather than cached, so removal targets whichever selector is current at
        // teardown, which may differ from the one joined in onViewCreated.
        TorrentSelector controller = TorrentSelector.getInstance();
        if (controller != null) {
            controller.removeListener(this);
        }
        // The listener is removed before the superclass tears the view down.
        super.onDestroyView();
    }
    
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Registered only after the superclass has finished view creation.
        TorrentSelector controller = TorrentSelector.getInstance();
        if (controller != null) {
            controller.addListener(this);
        }
    }
}
