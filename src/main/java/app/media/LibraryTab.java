/*
 * Lists the media library's tabs in declaration order, pairing each with the fully qualified class
 * name of the fragment it shows and a string resource for its title.
 */
package app.media;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import app.base.AppResourceIds;
import fragments.AlbumsFragment;
import fragments.ArtistsFragment;
import fragments.SongsFragment;

public enum LibraryTab {

    SONGS(SongsFragment.class.getName(), AppResourceIds.songs),
    ARTISTS(ArtistsFragment.class.getName(), AppResourceIds.artists),
    ALBUMS(AlbumsFragment.class.getName(), AppResourceIds.albums);

    LibraryTab(String fragment, @StringRes int title) {
        this.className = fragment;
        this.titleRes = title;
    }

    /**
     * Package-private, so only code in app.media reads the title resource directly.
     */
    @StringRes final int titleRes;
    @NonNull public final String className;
}
