package app.base;

import com.brinodex.app.R;

/**
 * Layouts by the names their screens use. Each area adds its own line (kept in alphabetical order)
 * together with the layout file it writes.
 */
public final class LayoutIds {
}
