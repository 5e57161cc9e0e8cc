/*
 * Adapts a Play Billing ProductDetails to ProductDetailsItem, exposing its id and mapping its type
 * string to the app's ProductType.
 */
package app.billing;

import androidx.annotation.NonNull;

import com.android.billingclient.api.ProductDetails;

import app.purchase.ProductDetailsItem;

final class SkuDetailsWrapper implements ProductDetailsItem {
  @NonNull
  final ProductDetails details;

  SkuDetailsWrapper(@NonNull ProductDetails details) {
    this.details = details;
  }

  @Override
  @NonNull
  public String getProductId() {
    return this.details.getProductId();
  }

  @Override
  @NonNull
  public ProductType getProductType() {
    // Only the exact string "subs" maps to SUBS; any other value, null included, becomes INAPP.
    return "subs".equals(this.details.getProductType()) ? ProductType.SUBS : ProductType.INAPP;
  }
}
