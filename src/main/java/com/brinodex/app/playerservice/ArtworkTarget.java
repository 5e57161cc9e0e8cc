/*
 * Carries one artwork request's notification bitmap callback, target size and visibility flag.
 * When the artwork loader calls back with a bitmap, onLoaded hands all of these, plus the media id
 * and profile, to BasePlayerService.NotificationInfoProvider.onArtworkLoaded. The placeholder and
 * error callbacks pass this object itself to ArtCallbacks.
 */
package com.brinodex.app.playerservice;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.google.android.exoplayer2.ui.PlayerNotificationManager;

import app.ads.request.AlbumArtLoader;
import app.ads.request.ArtCallbacks;

/**
 * Forwards art-loader callbacks. onPrepare goes to ArtCallbacks.onPrepare and onFailed goes to
 * ArtCallbacks.onFailed, each with the drawable it received.
 */
public final class ArtworkTarget implements AlbumArtLoader.LoadCallback {
    /**
     * The notification's bitmap callback, which receives the result of this request through
     * onArtworkLoaded.
     */
    public final PlayerNotificationManager.BitmapCallback callback;
    public final long bitmapWidth;
    public final long bitmapHeight;
    /**
     * Set from the constructor's visibility argument and passed unchanged to onArtworkLoaded.
     */
    public final boolean showArtwork;

    public ArtworkTarget(boolean visibility, long width, long height,
                  PlayerNotificationManager.BitmapCallback callback) {
        this.showArtwork = visibility;
        this.bitmapWidth = width;
        this.bitmapHeight = height;
        this.callback = callback;
    }

    @Override
    public void onPrepare(long mediaId, long profile, Drawable placeHolderDrawable) {
        ArtCallbacks.onPrepare(this, mediaId, profile, placeHolderDrawable);
    }

    @Override
    public void onFailed(long mediaId, long profile, Drawable errorDrawable) {
        ArtCallbacks.onFailed(this, mediaId, profile, errorDrawable);
    }

    @Override
    public final void onLoaded(long mediaId, long profile, Bitmap loadedBitmap) {
        // Only the loaded-bitmap path goes to NotificationInfoProvider; the other two callbacks go
        // through ArtCallbacks.
        BasePlayerService.NotificationInfoProvider.onArtworkLoaded(showArtwork, bitmapWidth, bitmapHeight,
                callback, mediaId, profile, loadedBitmap);
    }
}
