/*
 * Ties one product definition to its store details and turns purchase requests into calls on a
 * billing controller, reporting each failure to the product's listener. The controller is held
 * only through a weak reference, so once it is collected or inactive, purchases fail rather than
 * keeping it alive. Details arrive through setSkuDetails2, which accepts them only when both the
 * product id and the subscription/in-app type match. Both isAvailable and startPurchase depend on
 * whether details have been accepted, and the details field is read and written under this
 * object's lock.
 */
package app.billing;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.purchase.ProductDefinition;
import app.purchase.ProductDetailsItem;
import app.purchase.ProductDetailsItem.ProductType;
import app.purchase.ProductEntry;
import app.purchase.PurchaseListener;

import app.ads.request.Logger2;
import app.ads.request.Taggable;

import java.lang.ref.WeakReference;

/**
 * Ties one ProductDefinition to its store details and routes purchase requests through the controller.
 */
final class BillingProduct implements Taggable, ProductEntry {
  @NonNull
  private final WeakReference<BillingController> managerRef;
  @NonNull
  private final ProductDefinition product;
  private final PurchaseListener listener;
  private final ProductType productType;
  @Nullable
  private SkuDetailsWrapper skuDetails;

  BillingProduct(@NonNull BillingController manager, @NonNull ProductDefinition product, @NonNull PurchaseListener listener) {
    this.managerRef = new WeakReference<>(manager);
    this.product = product;
    this.listener = listener;

    // The type is fixed from ProductDefinition, and details of the other type are rejected in
    // setSkuDetails2.
    this.productType = product.isSubscription() ? ProductType.SUBS : ProductType.INAPP;
  }

  @Nullable
  private synchronized SkuDetailsWrapper getSkuDetails() {
    return skuDetails;
  }

  public String getProductId() {
    return product.getId();
  }

  @Nullable
  @Override
  public ProductDetailsItem getDetails() {
    return getSkuDetails();
  }

  @Override
  @NonNull
  public ProductDefinition getDefinition() {
    return product;
  }

  @Override
  @NonNull
  public ProductDefinition.SkuType getSkuType() {
    return product.getSkuType();
  }

  @Override
  public boolean isAvailable() {
    return getSkuDetails() != null;
  }

  @Override
  public boolean startPurchase(@NonNull Activity activity) {
    // The reason is appended to this prefix as checks run, but it is logged only on a failing
    // path.
    String endMsg = "startPurchase(): product ID " + this.getProductId() + " ";
    boolean ok = true;

    BillingController manager = this.managerRef.get();
    if (manager == null || !manager.isActive()) {
      ok = false;

      endMsg += "product manager unusable";
    }
    // The first failure returns early, so the listener hears onPurchaseFailed once for this call.
    if (!ok) {
      log(endMsg);
      listener.onPurchaseFailed(this);
      return false;
    }

    SkuDetailsWrapper skuDetails = getSkuDetails();
    if (skuDetails == null) {
      ok = false;

      endMsg += "no details set";
    } else {
      // The controller's result alone decides success; the suffix added next is logged only when
      // this returned false.
      ok = manager.purchase(activity, this, skuDetails);

      endMsg += "product manager failed to start purchase";
    }
    if (!ok) {
      log(endMsg);
      listener.onPurchaseFailed(this);
    }
    return ok;
  }

  @NonNull
  public PurchaseListener getListener() {
    return listener;
  }

  /**
   * A mismatch is logged and ignored, keeping any earlier details; for example, product "a" given
   * details for "b" logs "does not match a".
   */
  void setSkuDetails2(@NonNull SkuDetailsWrapper skuDetails2) {
    String endMsg = "setSkuDetails(): product ID " + skuDetails2.getProductId() + " ";
    boolean ok = true;

    if (!this.getProductId().equals(skuDetails2.getProductId())) {
      ok = false;

      endMsg += "does not match " + this.getProductId();
    } else {
      ProductType productType = skuDetails2.getProductType();
      if (!this.productType.equals(productType)) {
        ok = false;

        endMsg += "sku type " + productType + " does not match " + this.productType;
      } else {
        synchronized (this) {
          this.skuDetails = skuDetails2;
        }
      }
    }
    if (!ok) {
      log(endMsg);
    }
  }

  public void log(String msg) {
    Logger2.logWarn(this, msg);
  }

  @Override
  public String tag() {
    return Logger2.tagOf(this);
  }
}
