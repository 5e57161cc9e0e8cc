/*
 * The self-bounded type parameter lets a return the implementing type itself after it takes a
 * class and its ObjectEncoder.
 */
package f7;

import androidx.annotation.NonNull;

import com.google.firebase.encoders.ObjectEncoder;

public interface b_2<T extends b_2<T>> {
    @NonNull
    <U> T a(@NonNull Class<U> cls, @NonNull ObjectEncoder<? super U> listener);
}
