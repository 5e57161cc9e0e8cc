package app.purchase;

import androidx.annotation.NonNull;

/** A purchase history record: a purchase with its time and token. */
public interface HistoryData extends PurchaseData {
    long getPurchaseTime();

    @NonNull
    String getPurchaseToken();
}
