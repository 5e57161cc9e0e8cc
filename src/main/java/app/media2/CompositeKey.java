/*
 * A ColumnGroup over the given key names, with the base flag fixed to true.
 */
package app.media2;

import androidx.annotation.NonNull;

class CompositeKey extends ColumnGroup {
    CompositeKey(@NonNull String... keyNames) {
        super(true, keyNames);
    }
} //CompositeKey
