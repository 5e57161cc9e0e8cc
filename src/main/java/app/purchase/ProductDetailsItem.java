/*
 * Store details reduced to a product ID and its in-app or subscription type.
 */
package app.purchase;

import androidx.annotation.NonNull;

/** Store details of a product. */
public interface ProductDetailsItem {
    enum ProductType {
        INAPP,
        SUBS,
    }

    @NonNull
    String getProductId();

    @NonNull
    ProductType getProductType();
}
