/*
 * Shows a confirmation for deleting a set of torrent ids and reports the answer through a
 * callback. initViews themes the text, layout and dividers and routes both buttons to onClick.
 * Cancel only closes the dialog. Confirm hands the ids to the listener with the flag true and then
 * closes it. The listener and ids are read only at click time, so they can be set any time before
 * the confirm tap. Without a listener, confirm just closes.
 */
package app.ui.dialog;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import app.base.LayoutIds;
import app.base.ResourceIds2;
import callbacks.CollectionCallback;
import ui.BaseDialog;
import app.util2.ThemeColors;

import java.util.Collection;

public class ConfirmDeleteDialog extends BaseDialog implements View.OnClickListener {

  private CollectionCallback listener;
  private Collection<Long> torrentIds;

  public ConfirmDeleteDialog(@NonNull Context context) {
    super(context);
  }

  @Override
  public int getLayoutId() {
    return LayoutIds.CONFIRM_DELETE_LAYOUT;
  }

  @Override
  public void initViews() {
    TextView dialogText = findViewById(ResourceIds2.deleteMessage);

    TextView deleteFilesLabel = findViewById(ResourceIds2.deleteFilesText);
    ThemeColors.setSecondaryTextColors(getContext(), deleteFilesLabel);

    LinearLayout layout = findViewById(ResourceIds2.dialogLayout);

    ThemeColors.setLayoutBackground(getContext(), layout);

    TextView cancelButton = findViewById(ResourceIds2.deleteCancelButton);
    ThemeColors.setDisabledTextColors(getContext(), dialogText, cancelButton);
    cancelButton.setOnClickListener(this);

    // Bound to the confirm id, so its clicks take the confirm branch in onClick.
    TextView cancelTorrentButton = findViewById(ResourceIds2.deleteConfirmButton);
    ThemeColors.setHighlightTextColors(getContext(), cancelTorrentButton);
    cancelTorrentButton.setOnClickListener(this);

    findViewById(ResourceIds2.firstDivider).setBackgroundColor(ThemeColors.getBackgroundColor(getContext()));
    findViewById(ResourceIds2.secondDivider).setBackgroundColor(ThemeColors.getBackgroundColor(getContext()));
  }

  public void setListener(CollectionCallback listener) {
    this.listener = listener;
  }

  public void setTorrentIds(Collection<Long> torrentIds) {
    this.torrentIds = torrentIds;
  }

  @Override
  public void onClick(View view) {
    int view_id = view.getId();
    if (view_id == ResourceIds2.deleteCancelButton) {
      dismiss();
    } else if (view_id == ResourceIds2.deleteConfirmButton) {
      if (listener != null) {
        // The flag is fixed at true, since this layout offers no choice; the ids go out exactly as
        // set, even if never set.
        listener.onChanged(torrentIds, true);
      }
      dismiss();
    }
  }
}
