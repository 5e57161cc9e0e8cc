package app.media;

import com.brinodex.app.playerservice.PlayerState;

public final class PlayTrackTask implements Runnable {

   public final MediaLibrary owner;
   public final PlayerState event;

   public PlayTrackTask(MediaLibrary library, PlayerState state) {
      owner = library;
      event = state;
   }

   @Override
   public final void run() {
      // Forwards the captured player state on whatever thread runs this task.
      MediaLibrary.forwardPlayerState(owner, event);
   }
}
