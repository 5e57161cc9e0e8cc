package app.purchase;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Hears what becomes of a registered product. The verify methods may return null to leave the
 * verdict to the signature check.
 */
public interface PurchaseListener {
    void onPurchaseCompleted(@NonNull ProductEntry product, @NonNull PurchaseData purchase);

    void onPurchaseFailed(@NonNull ProductEntry product);

    void onAlreadyOwned(@NonNull ProductEntry product);

    void onHistoryFound(@NonNull ProductEntry product, @NonNull HistoryData history);

    @Nullable
    Boolean verifyPurchase(@NonNull ProductEntry product, @NonNull PurchaseData purchase);

    @Nullable
    Boolean verifyHistory(@NonNull ProductEntry product, @NonNull HistoryData history);
}
