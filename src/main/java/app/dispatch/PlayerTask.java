/*
 * Runnable that calls the static j9.b with its stored j9; VideoSizeTask reaches j9.c instead.
 */
package app.dispatch;

import com.inmobi.media.j9;

public final class PlayerTask implements Runnable {
    public final j9 videoPlayer;

    public PlayerTask(j9 videoPlayer) {
        this.videoPlayer = videoPlayer;
    }

    @Override
    public final void run() {
        j9.b(this.videoPlayer);
    }
}
