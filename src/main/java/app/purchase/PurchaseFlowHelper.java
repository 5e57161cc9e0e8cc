package app.purchase;

import android.app.Activity;

import androidx.annotation.NonNull;

/** Starts the purchase of one product of a registration. */
public final class PurchaseFlowHelper {
    private PurchaseFlowHelper() {
    }

    /** False if the registration cannot purchase now or does not hold the product. */
    public static boolean startPurchase(@NonNull ProductRegistration registration, @NonNull Activity activity,
                                        @NonNull String productId) {
        if (!registration.canPurchase()) {
            return false;
        }
        final ProductEntry product = registration.getProduct(productId);
        return product != null && product.startPurchase(activity);
    }
}
