/*
 * Holds a store product ID and its kind, both fixed at construction; isSubscription is the one
 * query derived from them.
 */
package app.purchase;

import androidx.annotation.NonNull;

/** A product the app offers: its store ID and kind. */
public final class ProductDefinition {
    /**
     * The three kinds; ProductEntry offers one test for each of them.
     */
    public enum SkuType {
        CONSUMABLE,
        PERPETUAL,
        SUBSCRIPTION,
    }

    @NonNull
    private final String id;
    @NonNull
    private final SkuType skuType;

    public ProductDefinition(@NonNull String id, @NonNull SkuType skuType) {
        this.id = id;
        this.skuType = skuType;
    }

    @NonNull
    public String getId() {
        return id;
    }

    @NonNull
    public SkuType getSkuType() {
        return skuType;
    }

    public boolean isSubscription() {
        return skuType == SkuType.SUBSCRIPTION;
    }
}
