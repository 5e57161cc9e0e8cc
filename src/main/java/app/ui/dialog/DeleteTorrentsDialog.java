/*
 * Asks whether to delete a number of torrents and whether to delete their files as well, then
 * passes the ids and the switch state to a callback. Callers set counts, ids and listener, then
 * show the dialog; initViews builds both texts from the counts and themes every view. The cancel
 * button takes a destructive color chosen by the dark or light theme. On confirm, the switch is
 * read at that moment, so the user's last toggle is what the listener receives.
 */
package app.ui.dialog;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.brinodex.app.view.CustomSwitch;

import app.base.ColorIds;
import app.base.LayoutIds;
import app.base.ResourceIds2;
import callbacks.CollectionCallback;
import ui.BaseDialog;
import app.util2.ThemeColors;

import java.util.Collection;

/**
 * Counts and ids come through setters. The counts are read only in initViews, so they must be set
 * before that runs.
 */
public class DeleteTorrentsDialog extends BaseDialog implements View.OnClickListener {

  private CollectionCallback listener;
  private Collection<Long> torrentIds;
  /**
   * Assigned only in initViews, which must run before onClick reads it.
   */
  private CustomSwitch deleteFilesSwitch;

  /**
   * Both stay 0 if their setters are never called, and the texts then show 0.
   */
  private int torrentCount, fileCount;

  public DeleteTorrentsDialog(@NonNull Context context) {
    super(context);
  }

  @Override
  public int getLayoutId() {
    return LayoutIds.DELETE_TORRENTS_LAYOUT;
  }

  @Override
  public void initViews() {
    LinearLayout layout = findViewById(ResourceIds2.dialogLayout);

    ThemeColors.setLayoutBackground(getContext(), layout);

    TextView titleView = findViewById(ResourceIds2.dialogTitle);
    TextView dialogText = findViewById(ResourceIds2.deleteMessage);
    deleteFilesSwitch = findViewById(ResourceIds2.deleteFilesSwitch);
    deleteFilesSwitch.setOpenColor(ThemeColors.getLinkColor(getContext()));
    TextView deleteFilesLabel = findViewById(ResourceIds2.deleteFilesText);
    ThemeColors.setSecondaryTextColors(getContext(), deleteFilesLabel);

    String text = "Are you sure to delete " + this.torrentCount + " ";
    // Only counts above 1 get the plural; 3 gives "3 torrents?", while 1 and 0 give "torrent?".
    if (torrentCount > 1) text += "torrents?"; else text += "torrent?";
    dialogText.setText(text);

    ThemeColors.setDisabledTextColors(getContext(), titleView, dialogText);

    // With fileCount 5 and torrentCount 2 this reads "Selecting this option will delete 5 file(s)
    // and 2 torrent(s)".
    text = "Selecting this option will delete " + fileCount + " file(s)";
    text += " and " +  this.torrentCount  + " torrent(s)";
    deleteFilesLabel.setText(text);

    TextView cancelButton = findViewById(ResourceIds2.deleteCancelButton);
    // The destructive color goes on the cancel button, not on the confirm button.
    int color = ThemeColors.isDarkTheme(getContext()) ? ColorIds.colorDestructiveDark : ColorIds.colorDestructiveLight;
    cancelButton.setTextColor(ContextCompat.getColor(getContext(), color));
    cancelButton.setOnClickListener(this);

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

  public void setFileCount(int count) {
    this.fileCount = count;
  }

  public void setTorrentCount(int count) {
    this.torrentCount = count;
  }

  @Override
  public void onClick(View view) {
    int view_id = view.getId();
    if (view_id == ResourceIds2.deleteCancelButton) {
      dismiss();
    } else if (view_id == ResourceIds2.deleteConfirmButton) {
      if (listener != null) {
        // The switch is read only when a listener exists; otherwise confirm just closes.
        boolean checked = deleteFilesSwitch.isChecked();
        listener.onChanged(torrentIds, checked);
      }
      dismiss();
    }
  }
}
