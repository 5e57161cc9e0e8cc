/*
 * Shows a two-button prompt in which cancel only closes, while confirm stores a settings flag and
 * acts on the shared TorrentDatabase before closing. initViews applies the theme colors to the
 * layout, texts and dividers and routes both buttons to onClick. Views other than the two button
 * ids are ignored by onClick. The database is looked up at click time rather than held, so the
 * current instance is used.
 */
package app.ui.dialog;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import app.base.LayoutIds;
import app.base.ResourceIds2;
import ui.BaseDialog;
import app.media2.TorrentDatabase;
import app.util2.Settings2;
import app.util2.ThemeColors;

public class PromoDialog extends BaseDialog implements View.OnClickListener {

  public PromoDialog(@NonNull Context context) {
    super(context);
  }

  @Override
  public int getLayoutId() {
    return LayoutIds.PROMO_LAYOUT;
  }

  @Override
  public void initViews() {
    LinearLayout layout = findViewById(ResourceIds2.dialogLayout);

    ThemeColors.setLayoutBackground(getContext(), layout);

    TextView titleView = findViewById(ResourceIds2.dialogTitle);
    TextView contentView = findViewById(ResourceIds2.dialogMessage);
    ThemeColors.setSecondaryTextColors(getContext(), contentView);

    TextView cancelButton = findViewById(ResourceIds2.cancelButton);
    ThemeColors.setDisabledTextColors(getContext(), titleView, cancelButton);
    cancelButton.setOnClickListener(this);

    // Bound to the confirm id, so its clicks take the branch that touches the database.
    TextView openButton = findViewById(ResourceIds2.confirmButton);
    ThemeColors.setHighlightTextColors(getContext(), openButton);
    openButton.setOnClickListener(this);

    findViewById(ResourceIds2.firstDivider).setBackgroundColor(ThemeColors.getBackgroundColor(getContext()));
    findViewById(ResourceIds2.secondDivider).setBackgroundColor(ThemeColors.getBackgroundColor(getContext()));
  }

  @Override
  public void onClick(View view) {
    int view_id = view.getId();
    // Cancel neither writes the setting nor touches the database.
    if (view_id == ResourceIds2.cancelButton) {
      dismiss();
    } else if (view_id == ResourceIds2.confirmButton) {
      TorrentDatabase db = TorrentDatabase.getInstance();
      // With no instance, the setting is not stored and nothing is imported, but the dialog still
      // closes.
      if (db != null) {
        // Stores the flag that keeps the import on, then queues the import (pause) and drops one
        // reference. All three steps happen only together.
        Settings2.importMediaDialogSync.set(getContext(), Boolean.TRUE);
        db.pause();
        db.decRefCount();
      }
      dismiss();
    }
  }
}
