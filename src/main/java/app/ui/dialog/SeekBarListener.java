/*
 * Forwards each SeekBar progress change, together with the max value fixed at construction, to its
 * ProgressPickerDialog through the static dispatchProgress.
 */
package app.ui.dialog;

import android.widget.SeekBar;

import listeners.ProgressChangeListener;

public final class SeekBarListener implements ProgressChangeListener {

  /**
   * Position that means 0, passed so the dialog can choose its zero label.
   */
  public final int maxValue;
  public final ProgressPickerDialog dialog;

  public SeekBarListener(ProgressPickerDialog dialog, int maxValue) {
    this.dialog = dialog;
    this.maxValue = maxValue;
  }

  @Override
  public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    ProgressPickerDialog.dispatchProgress(dialog, maxValue, seekBar, progress, fromUser);
  }
}
