package app.purchase;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/** A group of products registered together with a purchase manager. */
public interface ProductRegistration {
    void release();

    @NonNull
    ProductDetailsItem[] getDetails();

    boolean buy(Activity activity, String productId);

    @Nullable
    ProductEntry getProduct(@NonNull String productId);

    boolean canPurchase();

    boolean isValid();
}
