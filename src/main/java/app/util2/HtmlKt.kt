/*
 * Parses an HTML string into styled text, passing the legacy mode flag on API 24 and above and
 * using the flagless deprecated overload below that.
 */
package app.util2

import android.os.Build
import android.text.Html
import android.text.Spanned

inline fun fromHtml(html: String): Spanned {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY)
    } else {
        @Suppress("DEPRECATION")
        Html.fromHtml(html)
    }
}
