/*
 * Shows library pages in a ViewPager2 with a tab strip whose titles come from LibraryTab, plus a
 * mini player presenter and a playlist dialog. onCreateView builds all of these and registers the
 * fragment with MediaLibrary, so the other callbacks depend on it having run first. When the page
 * changes, the new page is loaded and refreshed, an analytics event is sent, search mode is synced
 * and the tab typefaces are restyled. Player-state callbacks update the current page and the mini
 * player through the static app.media PlaybackState fields. onResume reapplies the theme and
 * listeners only while main tab 2 is selected.
 */
package app.media;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.viewpager2.widget.ViewPager2;

import com.brinodex.app.audioplayer.activity.TrackDetailActivity;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.safedk.android.utils.Logger;

import java.util.List;

import app.analytics.EventTracker;
import app.base.AnimIds;
import app.base.AppResourceIds;
import app.base.BaseApplication;
import app.base.ColorIds;
import app.base.LayoutIds;
import app.base.ResourceIds;
import app.base.ResourceIds2;
import callback.BooleanListener;
import callback.ConfirmCallback;
import callback.PlaybackListener;
import callback.SelectionListener;
import app.list.TabPagerAdapter;
import app.main.BasePage;
import app.main.MainTabs;
import app.media2.MediaEntity;
import app.pages.PlaybackHelper;
import app.playlist.PlaylistDialog;
import app.ui2.PlayerMiniViewHolder;
import app.util2.ThemeColors;

/**
 * PlayerTabsFragment displays tabs for songs, artists, albums and the queue.
 */
public class PlayerTabsFragment extends BasePage implements ConfirmCallback, SelectionListener,
      BooleanListener, PlaybackListener {

   private TabLayout tabLayout;
   private ViewPager2 viewPager;
   private PlayerMiniViewHolder presenter;
   private TabPagerAdapter pagerAdapter;
   /**
    * Last page index handled by the page callback; it starts at 0, so a first selection of page 0
    * skips the load branch and only restyles the tabs.
    */
   private int selectedPosition;
   private View backgroundView;
   private TextView statusView;
   private PlaylistDialog controls;
   /**
    * videoId seen on the previous onItemSelected call; when a new id differs from it, that call
    * counts as a track change.
    */
   private long currentTrackId;

   /**
    * Runs on every selection, including the current page; loading, search sync and mini player
    * visibility only happen when the index differs from selectedPosition, while tab restyling
    * always happens.
    */
   ViewPager2.OnPageChangeCallback pageChangeCallback = new ViewPager2.OnPageChangeCallback() {
      @Override
      public void onPageSelected(final int position) {
         super.onPageSelected(position);
         if (selectedPosition != position) {
            notifyPageChanged(position);
            selectedPosition = position;
            if (getCurrentPage() != null) {
               getMainActivity().setSearchMode(getCurrentPage().query, getCurrentPage().deactivated);
            } else {
               getMainActivity().setSearchMode("", false);
            }
            getMainActivity().setSearchExpanded(false);
            // A non-zero albumId shows the mini player on page switches; zero hides it.
            if (PlaybackState.albumId != 0) {
               presenter.show();
            } else {
               presenter.hide();
            }
         }
         TextView textView;
         // Bolds the custom TextView of the selected tab and resets the others to the default
         // typeface; tabs with no custom view are left alone.
         for (int i = 0, count = tabLayout.getTabCount(); i < count; i++) {
            final TabLayout.Tab tab = tabLayout.getTabAt(i);
            textView = tab != null ? (TextView) tab.getCustomView() : null;
            if (textView != null) {
               textView.setGravity(Gravity.CENTER);
            }
            if (tab != null) {
               if (tab.getPosition() == position) {
                  if (textView != null) {
                     textView.setTypeface(Typeface.DEFAULT_BOLD);
                  }
               } else if (textView != null) {
                  textView.setTypeface(Typeface.DEFAULT);
               }
            }
         }
      }
   };

   /**
    * Loads, then refreshes, the page at the index when the adapter has one; the analytics event is
    * sent even when it has none.
    */
   private void notifyPageChanged(int index) {
      final PlaybackHelper helper = getPageAt(index);
      if (helper != null) {
         helper.load();
         helper.refresh();
      }
      trackScreenView(index);
   }

   @MainThread
   private void refreshCurrentPage() {
      refreshPage(getCurrentPage());
   }

   /**
    * Also pushes MediaLibrary's current track list into the playlist dialog, even when helper is
    * null, so controls must already be set by onCreateView.
    */
   @MainThread
   private void refreshPage(@Nullable final PlaybackHelper helper) {
      if (helper != null) {
         helper.refresh();
      }
      controls.setTracks(MediaLibrary.getInstance().getTracks());
   }

   /**
    * Static bridge that lets RefreshTask reach the private applyTheme.
    */
   public static void runApplyTheme(PlayerTabsFragment fragment) {
      fragment.applyTheme();
   }

   /**
    * Static bridge that lets TabConfigStrategy reach the private configureTab.
    */
   public static void runConfigureTab(PlayerTabsFragment fragment, TabLayout.Tab tab, int index) {
      fragment.configureTab(tab, index);
   }

   private PlaybackHelper getPageAt(int index) {
      return pagerAdapter.getPage(index);
   }

   /**
    * Logs the call, then starts the activity; a null intent is dropped without starting anything.
    */
   public static void safedk_Context_startActivity_97cb3195734cf5c9cc3418feeafa6dd6(Context activity,
         Intent intent) {
      Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
      if (intent == null) {
         return;
      }
      activity.startActivity(intent);
   }

   /**
    * Needs presenter to exist already; hides the mini player and makes this fragment its listener.
    */
   private void registerListeners() {
      presenter.hide();
      presenter.setListener(this);
   }

   /**
    * Position indexes LibraryTab.values(), so it must be smaller than that array's length. The tab
    * gets a custom TextView whose color depends on the selected state.
    */
   private void configureTab(TabLayout.Tab tab, int position) {
      tab.setText(LibraryTab.values()[position].titleRes);
      final TextView view = new TextView(getMainActivity());
      // Order matters: ColorStateList takes the first matching state set, and the empty set
      // matches everything, so it must come last.
      final int[][] states = new int[][]{
            new int[]{android.R.attr.state_selected}, // 已选中状态
            new int[]{} // 未选中状态
      };
      final int[] colors = new int[]{
            ContextCompat.getColor(getMainActivity(), ColorIds.tabTextSelected),
            // 已选中状态下字体颜色
            ContextCompat.getColor(getMainActivity(), ColorIds.tabTextNormal)
            // 未选中状态颜色
      };
      ColorStateList colorStateList = new ColorStateList(states, colors);
      view.setText(LibraryTab.values()[position].titleRes);
      view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0f);
      view.setTextColor(colorStateList);
      tab.setCustomView(view);
   }

   /**
    * Indexes 0 to 3 send the songs, artists, albums and queue events; any other index sends
    * nothing.
    */
   private void trackScreenView(int index) {
      switch (index) {
         case 0:
            EventTracker.reportEvent(getMainActivity(), "songs", "audioPlayerAction");
            break;
         case 1:
            EventTracker.reportEvent(getMainActivity(), "artists", "audioPlayerAction");
            break;
         case 2:
            EventTracker.reportEvent(getMainActivity(), "albums", "audioPlayerAction");
            break;
         case 3:
            EventTracker.reportEvent(getMainActivity(), "queue", "audioPlayerAction");
            break;
         default:
            break;
      }
   }

   /**
    * Resets the activity toolbar and search state for this screen, then uses q1 (dark theme) to
    * choose the indicator, tab text colors and background. Only tabs that already have a custom
    * TextView are recolored, so configureTab must have run first.
    */
   private void applyTheme() {
      getMainActivity().setToolbarTitle(AppResourceIds.audioPlayerTitle);
      getMainActivity().setBackButtonVisible(false);
      getMainActivity().resetToolbar();
      final boolean q1 = ThemeColors.isDarkTheme(this.getMainActivity());
      getMainActivity().setToolbarIcon(q1 ? ResourceIds.toolbarIconDark : ResourceIds.toolbarIconLight);
      getMainActivity().setSearchHint(AppResourceIds.searchHint);
      if (getCurrentPage() != null) {
         getMainActivity().setSearchMode(getCurrentPage().query, getCurrentPage().deactivated);
      } else {
         getMainActivity().setSearchMode("", false);
      }
      getMainActivity().setMoreVisible(false);
      getMainActivity().setSearchExpanded(false);
      this.tabLayout.setSelectedTabIndicator(
            ContextCompat.getDrawable(getMainActivity(),
                  q1 ? ResourceIds.tabIndicatorDark : ResourceIds.tabIndicatorLight));
      final int tabCount = this.tabLayout.getTabCount();

      final int[] colors = new int[]{
            ContextCompat.getColor(BaseApplication.getInstance().mainActivity,
                  q1 ? ColorIds.tabTextSelectedDark : ColorIds.tabTextSelected), // 已选中状态下字体颜色
            ContextCompat.getColor(BaseApplication.getInstance().mainActivity,
                  q1 ? ColorIds.tabTextNormalDark : ColorIds.tabTextNormal)  // 未选中状态颜色
      };
      final int[][] states = new int[][]{
            new int[]{android.R.attr.state_selected}, // 已选中状态
            new int[]{} // 未选中状态
      };
      ColorStateList colorStateList = new ColorStateList(states, colors);
      for (int i = 0; i < tabCount; i++) {
         TabLayout.Tab tab = this.tabLayout.getTabAt(i);
         if (tab != null) {
            TextView textView = (TextView) tab.getCustomView();
            if (textView != null) {
               textView.setTextColor(colorStateList);
            }
         }
      }
      this.backgroundView.setBackgroundResource(q1 ? ResourceIds.backgroundDark : ResourceIds.backgroundLight);
      ThemeColors.setDisabledTextColors(getMainActivity(), statusView);
   }

   @Override
   public void onConfirm() {
      // Opens the track detail screen in a new task through the logging wrapper, then applies the
      // custom enter and exit animations.
      final Intent intent = new Intent(getMainActivity(), TrackDetailActivity.class);
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      safedk_Context_startActivity_97cb3195734cf5c9cc3418feeafa6dd6(getMainActivity(), intent);
      getMainActivity().overridePendingTransition(AnimIds.trackDetailEnter, AnimIds.trackDetailExit);
   }

   @Override
   public void onItemSelected(@NonNull com.brinodex.app.playerservice.PlaybackState state) {
      final PlaybackHelper page = getPageAt(selectedPosition);
      if (page == null) {
         return;
      }

      boolean positionChanged = currentTrackId != state.videoId;
      currentTrackId = state.videoId;
      page.update(state, positionChanged);

      // Overwrites the shared current track on every call, and may set it to null when the page's
      // search finds no matching id.
      PlaybackState.currentTrack = findCurrentTrack();
      if (PlaybackState.currentTrack != null && presenter != null) {
         presenter.setPosition(state.position);
         presenter.refreshTrack();
         // isVisible() is true while the mini player is hidden, so this shows a hidden one.
         if (presenter.isVisible()) {
            presenter.show();
         }
         presenter.updateSwipe(presenter.getPosition(), PlaybackState.currentTrack.getSeedCount());
         if (positionChanged) {
            controls.onTrackChanged();
         }
         // canShuffle() is stored as the paused flag, and the play button is redrawn only when it
         // flips. For example, a stored false and an incoming true redraws the button; true and
         // true does not.
         boolean playbackPause = PlaybackState.paused != state.canShuffle();
         PlaybackState.paused = state.canShuffle();
         if (playbackPause) {
            presenter.updatePlayButton();
         }
      }
   }

   @Override
   public void onStarted() {
      if (presenter != null) {
         presenter.updatePlayButton();
      }
   }

   /**
    * Only stores the text on the current page; onConfirmed applies it.
    */
   @Override
   public void onQueryChanged(final String newText) {
      if (getCurrentPage() != null) {
         getCurrentPage().query = newText;
      }
   }

   /**
    * Clears the current page's query and reapplies it, so the page shows its unfiltered content.
    */
   @Override
   public void onConfirmed() {
      if (getCurrentPage() != null) {
         getCurrentPage().query = "";
         getCurrentPage().applyQuery();
      }
   }

   /**
    * The title is the current page's search query, or an empty string when there is no page.
    */
   @Override
   public String getTitle() {
      if (getCurrentPage() != null) {
         return getCurrentPage().query;
      }
      return "";
   }

   @Override
   public boolean isBackEnabled() {
      return false;
   }

   @Override
   public void onTagChanged(String value) {
      if (getCurrentPage() != null) {
         getCurrentPage().setTag(value);
      }
   }

   @Override
   public void onFinished() {
      if (presenter != null) {
         presenter.resetArtwork();
      }
   }

   /**
    * The deactivated flag is what the page callback and applyTheme later pass to setSearchMode.
    */
   @Override
   public void onActivated() {
      if (getCurrentPage() != null) {
         getCurrentPage().deactivated = false;
      }
      getMainActivity().setSearchExpanded(false);
   }

   @Override
   public void onDeactivated() {
      if (getCurrentPage() != null) {
         getCurrentPage().deactivated = true;
      }
   }

   @MainThread
   @Override
   public void onChanged(final boolean playbackEnd) {
      if (playbackEnd) {
         refreshCurrentPage();
      }
   }

   /**
    * Protected factory method, so a subclass can supply a different mini player holder.
    */
   protected PlayerMiniViewHolder createPresenter(View view) {
      return new PlayerMiniViewHolder(view);
   }

   /**
    * Order matters here. pagerAdapter must be on viewPager before the mediator is attached, and
    * presenter must exist before registerListeners. controls must exist before any MediaLibrary
    * callback can reach refreshPage. The fragment is also registered in MainTabs.fragments under
    * key 2.
    */
   @Nullable
   @Override
   public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
         @Nullable Bundle savedInstanceState) {
      final View view = inflater.inflate(LayoutIds.playerTabsFragment, parent, false);

      tabLayout = view.findViewById(ResourceIds2.tabLayout);

      pagerAdapter = new TabPagerAdapter(getMainActivity(), getMainActivity().getSupportFragmentManager(),
            getMainActivity().getLifecycle());
      viewPager = view.findViewById(ResourceIds2.viewPager);
      backgroundView = view.findViewById(ResourceIds2.background);
      statusView = view.findViewById(ResourceIds2.statusText);
      viewPager.setAdapter(pagerAdapter);
      presenter = createPresenter(view);
      presenter.hide();
      final TabLayoutMediator mediator =
            new TabLayoutMediator(tabLayout, viewPager, new TabConfigStrategy(this));
      mediator.attach();
      registerListeners();

      controls = new PlaylistDialog(getMainActivity());
      viewPager.registerOnPageChangeCallback(pageChangeCallback);

      MediaLibrary.getInstance().setQueueListener(this);
      MediaLibrary.getInstance().setStateListener(this);

      // The visible page is preloaded only when tracksById has entries.
      if (!isQueueEmpty()) {
         PlaybackHelper fragment = getCurrentPage();
         if (fragment != null) {
            fragment.load();
         }
      }
      presenter.refreshTrack();
      if (PlaybackState.currentTrack != null) {
         // Uses the live player position, because presenter has no position yet at this point.
         presenter.updateSwipe(MediaUtils.currentPlayerState().position,
               PlaybackState.currentTrack.getSeedCount());
      }
      presenter.updatePlayButton();
      MainTabs.fragments.put(2, this);
      return view;
   }

   /**
    * viewPager is null if no view was ever created, so the callback is only unregistered when one
    * exists.
    */
   @Override
   public void onDestroy() {
      super.onDestroy();
      if (viewPager != null) {
         viewPager.unregisterOnPageChangeCallback(pageChangeCallback);
      }
   }

   @Override
   public void onResume() {
      super.onResume();

      // Theming and the playback and state listeners are set only while tab 2 is showing.
      if (getMainActivity().getSelectedTabIndex() == 2) {
         // set colors background, border, text, etc.
         if (tabLayout != null) {
            // Posting to the tab strip's queue means applyTheme runs after the current main-thread
            // work, not inside onResume.
            tabLayout.post(new RefreshTask(this));
         }

         // Takes back the playback listener, which another screen may have held while this one was
         // covered.
         MediaLibrary.getInstance().setPlaybackListener(this);
         // Taken back from an album screen, so a play-mode change redraws this mini player's icon.
         MediaLibrary.getInstance().setStateListener(this);
         // Replays the player state, so the mini player shows playback started or paused on
         // another screen (album tracks, track detail) while this one was covered.
         onItemSelected(MediaUtils.currentPlayerState());
         presenter.updatePlayButton();
      }
   }

   /**
    * Returns null before onCreateView, and also whenever the adapter has no page for the current
    * item, so callers check the result.
    */
   public PlaybackHelper getCurrentPage() {
      if (viewPager != null) {
         return getPageAt(viewPager.getCurrentItem());
      }
      return null;
   }

   /**
    * Searches MediaLibrary with the selected page's query and returns the first entity whose id
    * equals PlaybackState.albumId, or null. It needs a page at selectedPosition.
    */
   public MediaEntity findCurrentTrack() {
      final PlaybackHelper helper = getPageAt(selectedPosition);
      List<MediaEntity> queue = MediaLibrary.getInstance().searchTracks(helper.getQuery());

      for (MediaEntity entity : queue) {
         if (entity.getId() == PlaybackState.albumId) {
            return entity;
         }
      }

      return null;
   }

   public PlayerMiniViewHolder getPresenter() {
      return presenter;
   }

   /**
    * Reads the shared tracksById map, not any adapter or page state.
    */
   @MainThread
   boolean isQueueEmpty() {
      return PlaybackState.tracksById.isEmpty();
   }

   @Override
   public void onCancel() {
      // Cancelling opens the playlist dialog.
      controls.open();
   }

   /**
    * Waiting hides the mini player until a later state update or ensureCurrentTrack shows it
    * again.
    */
   @Override
   public void onWaiting() {
      if (presenter != null) {
         presenter.hide();
      }
   }

   /**
    * Replaces the adapter's page at the position, so later calls to getPageAt and getCurrentPage
    * return it.
    */
   public void setPage(int position, PlaybackHelper playbackHelper) {
      pagerAdapter.setPage(position, playbackHelper);
   }

   /**
    * Looks up the shared current track only when it is null and a page exists, then refreshes and
    * shows the mini player whenever a track is known.
    */
   public void ensureCurrentTrack() {
      final PlaybackHelper helper = pagerAdapter.getPage(selectedPosition);
      if (PlaybackState.currentTrack == null && helper != null) {
         PlaybackState.currentTrack = findCurrentTrack();
      }
      if (PlaybackState.currentTrack != null) {
         presenter.refreshTrack();
         presenter.show();
      }
   }
}
