/*
 * Joins a registered product's definition to its store details, which may still be null. The kind
 * tests and getId all read through getDefinition, so an implementer supplies only getDefinition,
 * getDetails and startPurchase.
 */
package app.purchase;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/** A registered product: its definition, the store details once loaded, and its purchase start. */
public interface ProductEntry {
    @NonNull
    ProductDefinition getDefinition();

    @Nullable
    ProductDetailsItem getDetails();

    boolean startPurchase(@NonNull Activity activity);

    @NonNull
    default String getId() {
        return getDefinition().getId();
    }

    @NonNull
    default ProductDefinition.SkuType getSkuType() {
        return getDefinition().getSkuType();
    }

    default boolean isSubscription() {
        return getSkuType() == ProductDefinition.SkuType.SUBSCRIPTION;
    }

    default boolean isConsumable() {
        return getSkuType() == ProductDefinition.SkuType.CONSUMABLE;
    }

    default boolean isPerpetual() {
        return getSkuType() == ProductDefinition.SkuType.PERPETUAL;
    }

    /**
     * Availability rests only on whether details have been loaded, not on the product's kind or
     * any purchase.
     */
    default boolean isAvailable() {
        return getDetails() != null;
    }
}
