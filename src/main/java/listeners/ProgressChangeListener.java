package listeners;

import android.widget.SeekBar;

/**
 * A seek bar listener that only follows progress changes; touches starting and ending a drag
 * need no handling of their own.
 */
public interface ProgressChangeListener extends SeekBar.OnSeekBarChangeListener {
    @Override
    default void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    default void onStopTrackingTouch(SeekBar seekBar) {
    }
}
