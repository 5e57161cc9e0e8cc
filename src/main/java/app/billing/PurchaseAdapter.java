/*
 * Wraps a Play Billing Purchase as PurchaseData, so verification and listeners can read its JSON,
 * signature and product IDs; each getter delegates straight to the wrapped purchase.
 */
package app.billing;

import androidx.annotation.NonNull;

import com.android.billingclient.api.Purchase;

import app.purchase.PurchaseData;

import java.util.List;

final class PurchaseAdapter implements PurchaseData
{
    @NonNull
    private final Purchase purchase;

    PurchaseAdapter(@NonNull final Purchase purchase)
    {
        this.purchase = purchase;
    }

    @Override
    public String getOriginalJson()
    {
        return purchase.getOriginalJson();
    }

    @Override
    public String getSignature()
    {
        return purchase.getSignature();
    }

    @Override
    @NonNull
    public List<String> getProductIds()
    {
        return purchase.getProducts();
    }

    /**
     * Not part of PurchaseData; the controller uses it to key pendingTokens and to consume or
     * acknowledge.
     */
    @NonNull
    public String getPurchaseToken()
    {
        return purchase.getPurchaseToken();
    }
}
