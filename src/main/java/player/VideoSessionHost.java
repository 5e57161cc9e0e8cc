package player;

import com.google.android.exoplayer2.Player;

/**
 * What hosts a video session: it hears the player's events, the first rendered frame among them.
 */
public interface VideoSessionHost extends Player.Listener {
}
