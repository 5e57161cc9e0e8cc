package app.upgrade;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.base.ProStatus;
import app.base.ProUpgradeHandler;
import app.base.PurchaseManagerBase;
import app.purchase.HistoryData;
import app.purchase.ProductDefinition;
import app.purchase.ProductEntry;
import app.purchase.ProductRegistration;
import app.purchase.PurchaseData;
import app.purchase.PurchaseListener;

/**
 * Sells the one-time pro upgrade. A verified purchase or purchase record makes the install pro
 * through its purchase manager's host; a failed purchase changes nothing.
 */
public class BillingUpgradeHandler implements ProUpgradeHandler, PurchaseListener {
    public static final ProductDefinition PRO_UPGRADE =
            new ProductDefinition("pro_upgrade", ProductDefinition.SkuType.PERPETUAL);

    @Nullable
    private PurchaseManagerBase manager;
    @Nullable
    private ProductRegistration registration;
    @Nullable
    private String provider;

    /** Registers the product with a ready manager, replacing an earlier registration. */
    @Override
    public void init(@NonNull Activity activity, @NonNull PurchaseManagerBase manager) {
        if (registration != null) {
            registration.release();
        }
        this.manager = manager;
        registration = manager.registerProducts(this, new ProductDefinition[] {PRO_UPGRADE});
    }

    @Override
    public void release(@NonNull Activity activity, @NonNull PurchaseManagerBase manager) {
        if (this.manager == manager) {
            if (registration != null) {
                registration.release();
            }
            registration = null;
            this.manager = null;
        }
    }

    /** False while no manager is ready or the store has not described the product. */
    @Override
    public boolean upgrade(@NonNull Activity activity, @NonNull String provider) {
        final ProductRegistration current = registration;
        if (current == null) {
            return false;
        }
        this.provider = provider;
        return current.buy(activity, PRO_UPGRADE.getId());
    }

    @Override
    public void onPurchaseCompleted(@NonNull ProductEntry product, @NonNull PurchaseData purchase) {
        report(ProStatus.ProState.PRO_PAID, provider, false);
    }

    /** Reported for the provider's record; a pro install stays pro. */
    @Override
    public void onPurchaseFailed(@NonNull ProductEntry product) {
        if (!ProStatus.isPro()) {
            report(ProStatus.ProState.FREE, provider, false);
        }
    }

    /** The store names no purchase here, so its purchases are queried again and verified. */
    @Override
    public void onAlreadyOwned(@NonNull ProductEntry product) {
        final PurchaseManagerBase current = manager;
        if (current != null) {
            current.refresh();
        }
    }

    @Override
    public void onHistoryFound(@NonNull ProductEntry product, @NonNull HistoryData history) {
        report(ProStatus.ProState.PRO_PAID, null, true);
    }

    /** No verdict of its own: the signature decides. */
    @Nullable
    @Override
    public Boolean verifyPurchase(@NonNull ProductEntry product, @NonNull PurchaseData purchase) {
        return null;
    }

    @Nullable
    @Override
    public Boolean verifyHistory(@NonNull ProductEntry product, @NonNull HistoryData history) {
        return null;
    }

    private void report(@NonNull ProStatus.ProState state, @Nullable String from, boolean isRestore) {
        final PurchaseManagerBase current = manager;
        if (current != null) {
            current.reportState(state, from, isRestore);
        }
    }
}
