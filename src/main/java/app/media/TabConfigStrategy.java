package app.media;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

/**
 * Mediator strategy that passes each tab and its position to the fragment's private configureTab
 * through the static bridge, so every tab gets its LibraryTab title and colored custom TextView.
 */
public final class TabConfigStrategy implements TabLayoutMediator.TabConfigurationStrategy {

   public final PlayerTabsFragment owner;

   public TabConfigStrategy(PlayerTabsFragment fragment) {
      owner = fragment;
   }

   @Override
   public final void onConfigureTab(TabLayout.Tab tab, int position) {
      PlayerTabsFragment.runConfigureTab(owner, tab, position);
   }
}
