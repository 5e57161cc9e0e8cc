package app.purchase;

import androidx.annotation.NonNull;

import java.util.List;

/** A purchase as the store reports it: signed JSON and the product IDs it covers. */
public interface PurchaseData {
    String getOriginalJson();

    String getSignature();

    @NonNull
    List<String> getProductIds();
}
