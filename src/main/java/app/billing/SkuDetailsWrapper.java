package app.billing;

import androidx.annotation.NonNull;

import com.android.billingclient.api.e;

import store.ProductDetails;

final class SkuDetailsWrapper implements ProductDetails {
  @NonNull
  final e details;

  SkuDetailsWrapper(@NonNull e details) {
    this.details = details;
  }

  @Override
  @NonNull
  public String getProductId() {
    return this.details.b();
  }

  @NonNull
  public ProductType getProductType() {
    // Only the exact string "subs" maps to SUBS. Anything else, including null, gives INAPP.
    return "subs".equals(this.details.c()) ? ProductType.SUBS : ProductType.INAPP;
  }
}
