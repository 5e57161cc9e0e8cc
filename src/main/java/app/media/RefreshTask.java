package app.media;

/**
 * A Runnable posted from PlayerTabsFragment.onResume; it reapplies the fragment's theme through
 * the static bridge.
 */
public final class RefreshTask implements Runnable {

   public final PlayerTabsFragment owner;

   public RefreshTask(PlayerTabsFragment fragment) {
      owner = fragment;
   }

   @Override
   public final void run() {
      PlayerTabsFragment.runApplyTheme(owner);
   }
}
