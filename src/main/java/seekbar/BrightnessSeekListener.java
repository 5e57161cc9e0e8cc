/*
 * Forwards every progress change of the brightness bar to a static handler on the settings panel,
 * together with the panel it was built with. Touch start and stop do nothing.
 */
package seekbar;

import android.widget.SeekBar;

import com.brinodex.app.video.view.VideoPlayerHorizationSetView;

/**
 * Hands the brightness bar's progress to the settings panel that holds it.
 */
public final class BrightnessSeekListener implements SeekBar.OnSeekBarChangeListener {
    private final VideoPlayerHorizationSetView view;

    public BrightnessSeekListener(VideoPlayerHorizationSetView view) {
        this.view = view;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // The handler is static, so the panel instance is passed to it as the first argument.
        VideoPlayerHorizationSetView.onBrightnessBarChanged(view, seekBar, progress, fromUser);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
