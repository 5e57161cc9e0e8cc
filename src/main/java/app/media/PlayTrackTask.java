/*
 * A Runnable that holds a MediaLibrary and a player-service playback state, and passes both to
 * MediaLibrary.dispatchPlayerChanged when run, so the dispatch can go to anything that accepts a
 * Runnable.
 */
package app.media;

import com.brinodex.app.playerservice.PlaybackState;

public final class PlayTrackTask implements Runnable {

   public final MediaLibrary owner;
   public final PlaybackState event;

   public PlayTrackTask(MediaLibrary library, PlaybackState state) {
      owner = library;
      event = state;
   }

   @Override
   public final void run() {
      MediaLibrary.dispatchPlayerChanged(owner, event);
   }
}
