package f7;

import androidx.annotation.NonNull;

import e7.d_2;

/**
 * Self-bounded type: returning T lets registrations be chained on the implementing type.
 */
public interface b_2<T extends b_2<T>> {
    @NonNull
    <U> T a(@NonNull Class<U> cls, @NonNull d_2<? super U> listener);
}
