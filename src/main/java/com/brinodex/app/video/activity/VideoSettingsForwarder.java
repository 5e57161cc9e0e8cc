/*
 * Adapts IntValueListener to a PlaylistHandler: each int reported through onValueChanged goes,
 * together with the stored owner, to PlaylistHandler.dispatchSelect.
 */
package com.brinodex.app.video.activity;

import app.callbacks.IntValueListener;

public final class VideoSettingsForwarder implements IntValueListener {
    public final VideoPlayerActivity.PlaylistHandler owner;

    public VideoSettingsForwarder(VideoPlayerActivity.PlaylistHandler owner) {
        this.owner = owner;
    }

    @Override
    public final void onValueChanged(int value) {
        VideoPlayerActivity.PlaylistHandler.dispatchSelect(owner, value);
    }
}
