/*
 * Receives thumbnail load failures from AlbumArtLoader and passes them to the video holder, which
 * then shows the default thumbnail instead.
 */
package app.adapter2;

import app.ads.request.AlbumArtLoader;

public final class ErrorForwarder implements AlbumArtLoader.ErrorCallback {
    public final VideoViewHolder holder;

    public ErrorForwarder(VideoViewHolder holder) {
        this.holder = holder;
    }

    @Override
    public final void onError(Exception error) {
        VideoViewHolder.handleLoadError(holder, error);
    }
}
