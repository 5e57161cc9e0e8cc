package app.library;

import androidx.annotation.NonNull;

import metrics.EventSnapshot;

import app.pages.PlaybackHelper;

/**
 * Page that hosts the album list and opens an album that is tapped.
 */
public abstract class AlbumListHost extends PlaybackHelper {
    public abstract void onAlbumSelected(@NonNull EventSnapshot album);
}
