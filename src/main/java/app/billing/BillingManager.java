package app.billing;

import android.app.Activity;

import androidx.annotation.NonNull;

/**
 * The app's store connection. The store's public key is not part of this build, so a purchase
 * counts only if its product's listener vouches for it; the signature check refuses the rest.
 */
public class BillingManager extends BillingController
{
    public BillingManager(@NonNull final Activity activity)
    {
        super(activity, null);
    }
}
