/*
 * Wraps a Play Billing PurchaseHistoryRecord as HistoryData, the history counterpart of
 * PurchaseAdapter, with every getter delegating to the record. The controller builds one per
 * record on its verification thread.
 */
package app.billing;

import androidx.annotation.NonNull;

import com.android.billingclient.api.PurchaseHistoryRecord;

import app.ads.request.Logger2;

import app.purchase.HistoryData;

import java.util.List;

final class PurchaseHistoryAdapter implements HistoryData
{
    private static final String TAG = Logger2.classTag(PurchaseHistoryAdapter.class);

    @NonNull
    private final PurchaseHistoryRecord record;

    PurchaseHistoryAdapter(@NonNull final PurchaseHistoryRecord record)
    {
        this.record = record;
    }

    @Override
    public String getOriginalJson()
    {
        return record.getOriginalJson();
    }

    @Override
    public String getSignature()
    {
        return record.getSignature();
    }

    @Override
    @NonNull
    public List<String> getProductIds()
    {
        return record.getProducts();
    }

    /**
     * Passes the record's purchase time through unchanged to HistoryData readers.
     */
    @Override
    public long getPurchaseTime()
    {
        return record.getPurchaseTime();
    }

    @Override
    @NonNull
    public String getPurchaseToken()
    {
        return record.getPurchaseToken();
    }
}
