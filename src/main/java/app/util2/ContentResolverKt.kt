/*
 * Runs a ContentResolver query and hands the cursor to a block, closing the cursor afterwards; on
 * failure it returns null instead of throwing.
 */
package app.util2

import android.content.ContentResolver
import android.database.Cursor
import android.net.Uri
import app.ads.request.Logger2

inline fun <T> ContentResolver.queryCursor(
        uri: Uri,
        projection: Array<String>? = null,
        selection: String? = null,
        selectionArgs: Array<String>? = null,
        sortOrder: String? = null,
        block: (Cursor) -> T?
): T? {
    return try {
        // A null cursor skips the block and yields null, and exceptions thrown inside the block
        // are also caught, logged and turned into null.
        val cursor = query(uri, projection, selection, selectionArgs, sortOrder, null)
        cursor?.use {
            block(it)
        }
    } catch (e: Exception) {
        Logger2.printErrorThrowable("ContentResolver.query", e)
        null
    }
}
