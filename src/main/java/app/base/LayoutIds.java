/*
 * Maps screen-facing names to R.layout resource ids, so code in this package and its callers reach
 * layouts without importing R. Field names mix camelCase, snake_case and upper-case styles and do
 * not always match the file name, so look up the field rather than deriving it from the layout
 * file. A value here is a layout id of the kind BaseActivity.getLayoutRes returns and passes to
 * setContentView.
 */
package app.base;

import com.brinodex.app.R;

/**
 * Layouts by the names their screens use. Each area adds its own line (kept in alphabetical order)
 * together with the layout file it writes.
 */
public final class LayoutIds {
    /**
     * aboutLayout points at activity_about; renaming the layout file means changing the R field
     * here, not the name callers use.
     */
    public static final int aboutLayout = R.layout.activity_about;
    public static final int activity_main = R.layout.activity_main;
    /**
     * activityTorrentDetail and activityTorrentDetailInfo point at two separate files, and
     * torrentDetailsLayout further down at a third.
     */
    public static final int activityTorrentDetail = R.layout.activity_torrent_detail;
    public static final int activityTorrentDetailInfo = R.layout.activity_torrent_detail_info;
    public static final int albumGridView = R.layout.album_grid_view;
    public static final int equalizerVideo = R.layout.equalizer_video;
    public static final int albumTracksLayout = R.layout.album_tracks_layout;
    public static final int alertMessage = R.layout.alert_message;
    public static final int alertTitle = R.layout.alert_title;
    public static final int artistListView = R.layout.artist_list_view;
    public static final int checkbox_dialog = R.layout.checkbox_dialog;
    public static final int commonTitle = R.layout.view_common_title;
    /**
     * checkbox_dialog, dialog_delete_confirm and CONFIRM_DELETE_LAYOUT point at three separate
     * files, so a change to one of them leaves the others as they were.
     */
    public static final int CONFIRM_DELETE_LAYOUT = R.layout.confirm_delete_layout;
    /**
     * congratsDialog points at dialog_congrats; as with PROMO_LAYOUT, the file name starts with
     * dialog_ even when the field name does not.
     */
    public static final int congratsDialog = R.layout.dialog_congrats;
    public static final int connectingProgress = R.layout.connecting_progress;
    /**
     * The field is upper case, but the file it points at is the lower-case delete_torrents_layout.
     */
    public static final int DELETE_TORRENTS_LAYOUT = R.layout.delete_torrents_layout;
    public static final int dialog_delete_confirm = R.layout.dialog_delete_confirm;
    public static final int dialog_speed = R.layout.dialog_speed;
    public static final int dialog_video_settings = R.layout.dialog_video_settings;
    /**
     * dialogInput, editTextDialog and TEXT_INPUT_LAYOUT point at three different layout files.
     */
    public static final int dialogInput = R.layout.dialog_input;
    public static final int dialogLogin = R.layout.dialog_login;
    public static final int dialogMessage = R.layout.dialog_message;
    public static final int dialogOption = R.layout.dialog_option;
    public static final int dialogUpsell = R.layout.dialog_upsell;
    public static final int dir_dropdown_item = R.layout.dir_dropdown_item;
    public static final int directory_navigator = R.layout.directory_navigator;
    public static final int editTextDialog = R.layout.edit_text_dialog;
    public static final int fileItemLayout = R.layout.file_item;
    public static final int fileListLayout = R.layout.file_list;
    public static final int folder_item = R.layout.folder_item;
    public static final int headerLayout = R.layout.list_header;
    public static final int horizontalSetPanel = R.layout.horizontal_set_panel;
    public static final int horizontalVideoListPanel = R.layout.horizontal_video_list_panel;
    public static final int layoutConnectionStatus = R.layout.layout_connection_status;
    public static final int layoutItemList = R.layout.layout_item_list;
    public static final int layoutPlainItem = R.layout.layout_plain_item;
    /**
     * layoutSelectionItem points at video_item, not at a file named after selection; a change to
     * video_item reaches every screen that uses this field.
     */
    public static final int layoutSelectionItem = R.layout.video_item;
    public static final int layoutSettings = R.layout.layout_settings;
    public static final int layoutSpeedItem = R.layout.layout_speed_item;
    public static final int layoutUpgrade = R.layout.activity_upgrade;
    public static final int licenseItemLayout = R.layout.license_item;
    public static final int mediaListFragment = R.layout.media_list_fragment;
    public static final int mediaSelectFragment = R.layout.media_select_fragment;
    public static final int playerTabsFragment = R.layout.player_tabs_fragment;
    public static final int playlistDialog = R.layout.playlist_dialog;
    public static final int popupMenu = R.layout.popup_menu;
    public static final int PORT_INPUT_LAYOUT = R.layout.port_input_layout;
    public static final int PROGRESS_PICKER_LAYOUT = R.layout.progress_picker_layout;
    public static final int PROMO_LAYOUT = R.layout.dialog_promo;
    public static final int queueItem = R.layout.queue_item;
    public static final int rate_dialog = R.layout.rate_dialog;
    public static final int removeProgress = R.layout.remove_progress;
    public static final int selectionBarFragment = R.layout.selection_bar_fragment;
    public static final int selectionListFragment = R.layout.selection_list_fragment;
    /**
     * slidingItemLayout points at sliding_item_compact, while the label and torrent variants keep
     * their plain file names.
     */
    public static final int slidingItemLayout = R.layout.sliding_item_compact;
    public static final int slidingLabelLayout = R.layout.sliding_label_item;
    public static final int slidingTorrentLayout = R.layout.sliding_torrent_item;
    /**
     * Short names such as tab_item and toastText are used as they stand; renaming a field here
     * breaks every caller that reads it by name.
     */
    public static final int tab_item = R.layout.tab_item;
    public static final int taskProgress = R.layout.task_progress;
    public static final int TEXT_INPUT_LAYOUT = R.layout.text_input_layout;
    public static final int toastText = R.layout.toast_text;
    public static final int torrentDetailsLayout = R.layout.torrent_details;
    public static final int torrentFilesFragment = R.layout.torrent_files_fragment;
    public static final int torrentTabsLayout = R.layout.torrent_tabs;
    public static final int videoListFragment = R.layout.video_list_fragment;
    public static final int trackDetailLayout = R.layout.track_detail_layout;
    public static final int wait_dialog = R.layout.wait_dialog;
    /**
     * WEB_ACTIVITY points at activity_web, the same file-name pattern as aboutLayout and
     * layoutUpgrade.
     */
    public static final int WEB_ACTIVITY = R.layout.activity_web;
}
