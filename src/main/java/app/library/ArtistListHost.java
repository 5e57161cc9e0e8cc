package app.library;

import java.util.HashMap;

import app.pages.PlaybackHelper;

/**
 * Page that hosts the artist list; it remembers which artists are expanded, by artist name.
 */
public abstract class ArtistListHost extends PlaybackHelper {
    public final HashMap<String, Boolean> artistStates = new HashMap<>();
}
