/*
 * Lets the user pick one number from PICKER_VALUES with a seek bar whose positions are indexes
 * into that list. The last position stands for 0 and is labelled with its own text. A value given
 * through setSelectedValue before showing sets the start position. Each bar change goes through
 * SeekBarListener and dispatchProgress to updateLabel, which rewrites the label. OK sends the
 * value at the current position to the listener.
 */
package app.ui.dialog;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import app.base.LayoutIds;
import app.base.ResourceIds;
import app.base.ResourceIds2;
import app.base.AppResourceIds;
import callbacks.IntegerCallback;
import ui.BaseDialog;
import app.util2.ThemeColors;

import java.util.Arrays;
import java.util.List;

public class ProgressPickerDialog extends BaseDialog implements View.OnClickListener {

  /**
   * Positions 0 to 9 map to 1 to 10 and position 10 maps to 0, so 0 must stay last for
   * updateLabel's zero case to hold.
   */
  public static final List<Integer> PICKER_VALUES = Arrays.asList(1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 0);

  private SeekBar seekBar;
  private TextView valueLabel;

  private IntegerCallback listener;

  /**
   * Defaults to 0, which maps to the last position.
   */
  private int selectedValue;

  public ProgressPickerDialog(@NonNull Context context) {
    super(context);
  }

  @Override
  public int getLayoutId() {
    return LayoutIds.PROGRESS_PICKER_LAYOUT;
  }

  @Override
  public void initViews() {
    LinearLayout layout = findViewById(ResourceIds2.dialogLayout);

    ThemeColors.setLayoutBackground(getContext(), layout);

    TextView titleView = findViewById(ResourceIds2.dialogTitle);
    TextView notificationsLabel = findViewById(ResourceIds2.dialogMessage);
    ThemeColors.setSecondaryTextColors(getContext(), notificationsLabel);

    TextView cancelButton = findViewById(ResourceIds2.cancelButton);
    cancelButton.setOnClickListener(this);

    TextView okButton = findViewById(ResourceIds2.okButton);
    okButton.setOnClickListener(this);
    ThemeColors.setHighlightTextColors(getContext(), okButton);

    valueLabel = findViewById(ResourceIds2.valueText);

    findViewById(ResourceIds2.firstDivider).setBackgroundColor(ThemeColors.getBackgroundColor(getContext()));
    findViewById(ResourceIds2.secondDivider).setBackgroundColor(ThemeColors.getBackgroundColor(getContext()));

    ThemeColors.setDisabledTextColors(getContext(), titleView, valueLabel, cancelButton);

    seekBar = findViewById(ResourceIds2.seekBar);

    boolean isDark = ThemeColors.isDarkTheme(getContext());
    seekBar.setProgressDrawable(ContextCompat.getDrawable(getContext(), isDark ? ResourceIds.progressTrackDark : ResourceIds.progressTrackLight));
    seekBar.setThumb(ContextCompat.getDrawable(getContext(), isDark ? ResourceIds.thumbDark : ResourceIds.thumbLight));

    List<Integer> values = PICKER_VALUES;
    // With 11 entries this is 10, so the bar runs from 0 to 10.
    int maxValue = values.size() - 1;
    seekBar.setMax(maxValue);
    seekBar.setOnSeekBarChangeListener(new SeekBarListener(this, maxValue));

    // For example, value 4 gives position 3, and a value not in the list, such as 15, gives -1 and
    // is clamped to 10, the 0 entry.
    int progress = values.indexOf(selectedValue);
    if (progress < 0 || progress > maxValue) {
      progress = maxValue;
    }
    // move away from 0 first so the listener fires and the label gets set
    if (progress == 0) {
      seekBar.setProgress(1);
    }
    // For value 1, the position is 0, so the bar moves to 1 and then back to 0, and the label ends
    // on value 1.
    seekBar.setProgress(progress);
  }

  public void setListener(IntegerCallback listener) {
    this.listener = listener;
  }

  public void setSelectedValue(int value) {
    selectedValue = value;
  }

  private void updateLabel(final int maxValue, SeekBar seekBar, int progress, boolean fromUser) {
    // At the last position the zero text is shown; otherwise the entry is formatted, so position 2
    // shows 3.
    if (progress == maxValue) {
      valueLabel.setText(getContext().getString(AppResourceIds.zeroValueText));
    } else {
      valueLabel.setText(getContext().getString(AppResourceIds.valueFormat, PICKER_VALUES.get(progress)));
    }
  }

  @Override
  public void onClick(View view) {
    int view_id = view.getId();
    if (view_id == ResourceIds2.cancelButton) {
      dismiss();
    } else if (view_id == ResourceIds2.okButton) {
      if (listener != null) {
        // The bar position is used as an index, so the result is always an entry of PICKER_VALUES.
        listener.onResult(PICKER_VALUES.get(seekBar.getProgress()));
      }
      dismiss();
    }
  }

  /**
   * Static bridge that lets SeekBarListener reach the private updateLabel on a given dialog.
   */
  public static void dispatchProgress(ProgressPickerDialog dlg, int maxValue,
      SeekBar seekBar, int progress, boolean fromUser) {
    dlg.updateLabel(maxValue, seekBar, progress, fromUser);
  }
}
