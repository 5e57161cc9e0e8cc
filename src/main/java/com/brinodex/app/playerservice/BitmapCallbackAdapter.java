/*
 * Bridges an AlbumArtLoader load back to a PlayerNotificationManager bitmap callback. Preparation
 * and failure are handed to ArtCallbacks. A loaded bitmap goes with the stored key to
 * SessionCallbacks.onBitmapLoaded, which passes it on only when the loader's id equals that key.
 */
package com.brinodex.app.playerservice;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.google.android.exoplayer2.ui.PlayerNotificationManager;

import app.ads.request.AlbumArtLoader;
import app.ads.request.ArtCallbacks;

public final class BitmapCallbackAdapter implements AlbumArtLoader.LoadCallback {
    /**
     * Compared with the id given to onLoaded; getCurrentLargeIcon creates adapters with key 0.
     */
    public final long key;
    public final PlayerNotificationManager.BitmapCallback imageCallback;

    public BitmapCallbackAdapter(long key, PlayerNotificationManager.BitmapCallback imageCallback) {
        this.key = key;
        this.imageCallback = imageCallback;
    }

    @Override
    public void onPrepare(long id, long resourceId, Drawable drawable) {
        ArtCallbacks.onPrepare(this, id, resourceId, drawable);
    }

    @Override
    public void onFailed(long id, long resourceId, Drawable drawable) {
        ArtCallbacks.onFailed(this, id, resourceId, drawable);
    }

    @Override
    public final void onLoaded(long id, long resourceId, Bitmap drawable) {
        VideoPlayerSession.SessionCallbacks.onBitmapLoaded(key, imageCallback, id, resourceId, drawable);
    }
}
