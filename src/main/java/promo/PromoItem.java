package promo;

import androidx.annotation.NonNull;

/**
 * One offer of the promo bar: its text lines and the key its click is reported under.
 */
public final class PromoItem {
    @NonNull
    public final String title;
    @NonNull
    public final String subtitle;
    @NonNull
    public final String key;

    public PromoItem(@NonNull String title, @NonNull String subtitle, @NonNull String key) {
        this.title = title;
        this.subtitle = subtitle;
        this.key = key;
    }
}
