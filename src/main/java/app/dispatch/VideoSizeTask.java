/*
 * MediaPlayer video-size listener that forwards each size change to the static j9.c. It passes the
 * player and the two reported ints, width then height per the platform callback.
 */
package app.dispatch;

import android.media.MediaPlayer;

import com.inmobi.media.j9;

public final class VideoSizeTask implements MediaPlayer.OnVideoSizeChangedListener {
    public final j9 videoPlayer;

    public VideoSizeTask(j9 videoPlayer) {
        this.videoPlayer = videoPlayer;
    }

    @Override
    public final void onVideoSizeChanged(MediaPlayer mp, int i, int i2) {
        j9.c(this.videoPlayer, mp, i, i2);
    }
}
