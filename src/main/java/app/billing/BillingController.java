/*
 * Drives the Play Billing client for a set of registered products. registerProducts builds a
 * product group, queries its product details and then queries the purchases it owns, while
 * purchase launches a billing flow for one product. Every request goes through startRequest, which
 * counts it in busyCount and posts it to the main-thread handler, connecting the client first if
 * needed. Purchases and history records are verified on a background thread, then posted back to
 * the main thread to be consumed, acknowledged or reported to the product's PurchaseListener.
 * initialize must run before requests are accepted, since isActive gates them; terminate releases
 * every group and ends the connection.
 */
package app.billing;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchaseHistoryParams;
import com.android.billingclient.api.QueryPurchasesParams;

import app.base.PurchaseManagerBase;

import app.purchase.HistoryData;
import app.purchase.ProductDefinition;
import app.purchase.ProductDetailsItem;
import app.purchase.ProductEntry;
import app.purchase.ProductRegistration;
import app.purchase.PurchaseData;
import app.purchase.PurchaseFlowHelper;
import app.purchase.PurchaseListener;
import app.purchase.SignatureVerifier;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;

public abstract class BillingController extends PurchaseManagerBase
{
    /**
     * Passed to reportFailure together with the billing response code; each value names the step
     * whose request or launch did not succeed.
     */
    public enum FailureReason
    {
        FAILED_TO_ACKNOWLEDGE_PURCHASE,
        FAILED_TO_CONSUME_PURCHASE,
        FAILED_TO_QUERY_HISTORY,
        FAILED_TO_QUERY_PURCHASES,
        FAILED_TO_QUERY_SKU_DETAILS,
        FAILED_TO_START_CONNECTION,
        FAILED_TO_START_PURCHASE,
        FAILED_TO_UPDATE_PURCHASE,
    }

    /**
     * Remembers which product and which details option a launched billing flow was for, so
     * onPurchasesUpdated2 can match an already-owned or failed result back to that product's
     * listener. Both are held through weak references, so either getter returns null once its
     * referent has been collected.
     */
    private static class PurchaseRequest
    {
        private final WeakReference<BillingProduct> productRef;
        private final WeakReference<SkuDetailsWrapper> optionRef;

        PurchaseRequest(@NonNull BillingProduct product, @NonNull final SkuDetailsWrapper option)
        {
            productRef = new WeakReference<>(product);
            optionRef = new WeakReference<>(option);
        }

        @Nullable
        BillingProduct getProduct()
        {
            return productRef.get();
        }

        /**
         * Read from the details option rather than from the product, so onPurchasesUpdated2 can
         * look the ID up again and check that it still maps to the same product.
         */
        @Nullable
        String getProductId()
        {
            final SkuDetailsWrapper option = optionRef.get();
            return option == null ? null : option.getProductId();
        }
    }

    /**
     * Registration handle for one registerProducts call: it owns that call's entries, keyed by
     * product ID, and counts as valid only while it is in groups and the controller is active.
     */
    private class ProductGroup implements ProductRegistration
    {
        final HashMap<String, ProductEntry> entries = new HashMap<>();

        private void queryAndApply(final boolean isSubs, final ProductDetailsResponseListener listener)
        {
            querySkuDetails(this, isSubs, listener);
        }

        /**
         * Runs on the main thread after the connection check and makes this group the one whose
         * owned purchases are queried.
         */
        private void applyGroup(final boolean isSubs)
        {
            setProductGroup(this, isSubs);
        }

        /**
         * Removes the group from groups first, so isValid turns false before its products are
         * unregistered; a second call finds nothing left to remove or unregister.
         */
        @Override
        public void release()
        {
            synchronized (groups)
            {
                groups.remove(this);
            }

            for (final ProductEntry entry : entries.values())
            {
                unregisterProduct(entry.getDefinition().getId());
            }

            entries.clear();
        }

        /**
         * Collects the details of the entries that have them into a LinkedHashSet, so a details
         * object shared by two entries appears once. If the array copy throws, the error is logged
         * and an empty array is returned, so callers always get a non-null array.
         */
        @Override
        @NonNull
        public ProductDetailsItem[] getDetails()
        {
            final AbstractCollection<ProductDetailsItem> set = new LinkedHashSet<>();

            for (final ProductEntry entry : entries.values())
            {
                final ProductDetailsItem wrapper = entry.getDetails();

                if (wrapper != null)
                    set.add(wrapper);
            }

            ProductDetailsItem[] array = new ProductDetailsItem[set.size()];

            try
            {
                array = set.toArray(array);
            }
            catch (final Exception e)
            {
                logError(e);
                array = new ProductDetailsItem[0];
            }

            return array;
        }

        @Override
        public boolean buy(final Activity activity, final String productId)
        {
            return PurchaseFlowHelper.startPurchase(this, activity, productId);
        }

        @Override
        @Nullable
        public ProductEntry getProduct(@NonNull final String productId)
        {
            return entries.get(productId);
        }

        /**
         * A purchase can start only while the group is registered with an active controller and no
         * request or open billing flow is counted in busyCount.
         */
        @Override
        public boolean canPurchase()
        {
            return isValid() && !isBusy();
        }

        void addProduct(@NonNull final ProductEntry entry)
        {
            entries.put(entry.getId(), entry);
        }

        @Override
        public boolean isValid()
        {
            if (isActive())
            {
                synchronized (groups)
                {
                    return groups.contains(this);
                }
            }

            return false;
        }

        /**
         * Schedules a product-details query for the group's in-app or subscription entries. On
         * success each returned details object is wrapped and stored on the matching product; a
         * null item or an ID outside this group is skipped. postprocess runs after every response,
         * success or failure, which is how registerProducts chains the owned-purchases query after
         * the details arrive.
         */
        public void refreshDetails(final boolean isSubs, @Nullable final Runnable postprocess)
        {
            final ProductDetailsResponseListener listener = new ProductDetailsResponseListener()
            {
                @Override
                public void onProductDetailsResponse(@NonNull final BillingResult result,
                              @NonNull final List<ProductDetails> detailsList)
                {
                    final int rc = result.getResponseCode();

                    if (rc == 0)
                    {
                        final int count = (detailsList == null) ? 0 : detailsList.size();

                        if (count > 0)
                        {
                            for (final ProductDetails details : detailsList)
                            {
                                if (details != null)
                                {
                                    final String productId = details.getProductId();
                                    // The cast holds because every entry in a group is a
                                    // BillingProduct created by registerProduct2.
                                    final BillingProduct product = (BillingProduct) getProduct(productId);

                                    if (product != null)
                                        product.setSkuDetails2(new SkuDetailsWrapper(details));
                                }
                            }
                        }
                    }
                    else
                    {
                        /* The request failed */
                        reportFailure(FailureReason.FAILED_TO_QUERY_SKU_DETAILS, rc);
                    }

                    if (postprocess != null)
                        postprocess.run();
                }
            };

            // Deferred through startRequest, so the query runs on the main thread only once the
            // billing client is connected.
            final Runnable request = () -> queryAndApply(isSubs, listener);

            startRequest(request);
        }

        /**
         * Schedules applyGroup(isSubs) through startRequest, so the owned-purchases query also
         * waits for a connection.
         */
        public void connect(final boolean isSubs, @Nullable final Runnable postprocess)
        {
            final Runnable request = () -> applyGroup(isSubs);

            startRequest(request);
        }
    }

    /**
     * Maps product ID to product for every registered product. It has its own lock because
     * verification reads it from background threads while registration and release write it.
     */
    private final LinkedHashMap<String, BillingProduct> products = new LinkedHashMap<>();
    /**
     * Groups that are currently registered; membership is what makes a group valid. Guarded by its
     * own lock.
     */
    private final LinkedHashSet<ProductGroup> groups = new LinkedHashSet<>();
    /**
     * Tokens whose consume or acknowledge request is in flight. consumePurchase2 adds them and the
     * matching response handler removes them, so a purchase delivered again in the meantime is
     * skipped.
     */
    private final HashSet<String> pendingTokens = new HashSet<>();
    /**
     * Held as a field so the same Runnable is given to startServiceConnection2 and run again on a
     * retry.
     */
    private final Runnable initializeTask = this::postInitialize;

    /**
     * Receives owned-purchase results for currentGroup. Purchases with at least one product ID in
     * that group go to handlePurchases; when none match and the query was for in-app products, the
     * in-app purchase history is queried instead, so perpetual items bought earlier can still be
     * reported through onHistoryFound.
     */
    private PurchasesResponseListener queryListener = new PurchasesResponseListener()
    {
        @Override
        public void onQueryPurchasesResponse(@NonNull final BillingResult result,
                      @NonNull final List<Purchase> purchaseList)
        {
            // Kept in subscriptionResult, which setProductGroup clears before each new query.
            subscriptionResult = result;

            if (subscriptionResult == null)
            {
                logWarning("onQueryPurchases(): subscriptions are not supported");
            }
            else
            {
                final int rc = result.getResponseCode();

                if (rc == 0)
                {
                    final List<Purchase> filteredPurchases = new ArrayList<>();

                    if (purchaseList != null)
                    {
                        for (final Purchase purchase : purchaseList)
                        {
                            final List<String> productIds = purchase.getProducts();

                            for (final String productId : productIds)
                            {
                                // currentGroup is whatever the most recent setProductGroup call
                                // set.
                                final ProductEntry entry = currentGroup.getProduct(productId);

                                if (entry != null)
                                    filteredPurchases.add(purchase);
                            }
                        }
                    }

                    if (!filteredPurchases.isEmpty())
                    {
                        handlePurchases(filteredPurchases);
                    }
                    else if (!subscriptionMode)
                    {
                        /* Handle purchase history of in-app items */
                        final QueryPurchaseHistoryParams queueParams = QueryPurchaseHistoryParams.newBuilder()
                                .setProductType("inapp")
                                .build();

                        billingClient.queryPurchaseHistoryAsync(queueParams, this::onHistoryResult);
                    }
                }
                else
                {
                    reportFailure(FailureReason.FAILED_TO_QUERY_PURCHASES, rc);
                }
            }
        }

        // Keeps only history records that name a product in currentGroup and carry a non-empty
        // purchase token, then passes them to handleHistory. A null list with a success code does
        // nothing.
        private void onHistoryResult(@NonNull final BillingResult result,
                                     @Nullable final List<PurchaseHistoryRecord> recordList)
        {
            final int rc = result.getResponseCode();

            if (rc == 0)
            {
                if (recordList != null)
                {
                    final List<PurchaseHistoryRecord> filteredHistory = new ArrayList<>();

                    for (final PurchaseHistoryRecord record : recordList)
                    {
                        final List<String> productIds = record.getProducts();

                        for (final String productId : productIds)
                        {
                            final ProductEntry entry = currentGroup.getProduct(productId);

                            if (entry == null)
                                continue;

                            final String token = record.getPurchaseToken();

                            if (!TextUtils.isEmpty(token))
                            {
                                logDebug("onQueryPurchases(): found history token for " + productId);
                                filteredHistory.add(record);
                            }
                        }
                    }

                    handleHistory(filteredHistory);
                }
            }
            else
            {
                /* The request failed */
                reportFailure(FailureReason.FAILED_TO_QUERY_HISTORY, rc);
            }
        }
    };

    /**
     * Group whose owned purchases are being queried; replaced by each setProductGroup call.
     */
    private ProductGroup currentGroup;
    private BillingResult subscriptionResult;
    /**
     * True when the last owned-purchases query was for subscriptions, which suppresses the in-app
     * history fallback.
     */
    private boolean subscriptionMode;
    private boolean active;
    /**
     * The billing flow currently launched. While it is non-null a second launch is refused, until
     * onPurchasesUpdated2 clears it.
     */
    private PurchaseRequest pendingPurchase;
    /**
     * Set and cleared only by the connection listener; runIfConnected reads it to decide whether
     * to connect first.
     */
    private boolean serviceConnected;
    @NonNull private final BillingClient billingClient;
    /**
     * Count of outstanding requests and open billing flows; isBusy is true while it is above zero.
     * startRequest, initialize and a successful launch raise it. It drops when a request runs,
     * when a connection attempt ends, or when a purchase result arrives.
     */
    private int busyCount;
    /**
     * False until a connection reports subscription support, and reset on disconnect. While it is
     * false, subscription products cannot be registered and subscription purchases are not
     * queried.
     */
    private boolean subscriptionsSupported;
    /**
     * Main-looper handler that every request and verified result is posted to, keeping client
     * calls and token bookkeeping on the main thread.
     */
    private final Handler handler;
    /**
     * Given to SignatureVerifier when a listener returns no verdict; may be null.
     */
    @Nullable private final String publicKey;

    /**
     * Builds the billing client on the application context, with pending purchases enabled and
     * onPurchasesUpdated2 as its purchase listener. No connection is made until initialize.
     */
    protected BillingController(@NonNull final Activity activity, @Nullable final String key)
    {
        super(activity);

        publicKey = key;

        billingClient = BillingClient.newBuilder(activity.getApplicationContext())
                .setListener(this::onPurchasesUpdated2)
                .enablePendingPurchases()
                .build();

        handler = new Handler(Looper.getMainLooper());
    }

    /**
     * Reports a verified history record to the listener of each perpetual product it names.
     * Unknown IDs are logged and skipped and other product kinds are ignored. Nothing is added to
     * pendingTokens, so the check only skips records whose token is already being consumed or
     * acknowledged.
     */
    @MainThread
    private void consumeHistory2(@NonNull final HistoryData data)
    {
        final String token = data.getPurchaseToken();

        if (pendingTokens.contains(token))
        {
            logDebug("consumeHistory(): token already scheduled for consumption");
        }
        else
        {
            final List<String> productIds = data.getProductIds();

            for (final String productId : productIds)
            {
                final BillingProduct product = findProduct(productId);

                if (product == null)
                {
                    logWarning("consumeHistory(): unknown product ID " + productId);
                    continue;
                }

                if (product.isPerpetual())
                {
                    logDebug("consumeHistory(): handling a perpetual product");

                    final PurchaseListener listener = product.getListener();
                    listener.onHistoryFound(product, data);
                }
            }
        }
    }

    /**
     * Decides per product ID what a verified purchase needs: consumable products are consumed,
     * perpetual ones acknowledged, and subscriptions only logged. The token goes into
     * pendingTokens before the request is scheduled, so a repeat delivery of the same purchase
     * that arrives before the response is skipped.
     */
    @MainThread
    private void consumePurchase2(@NonNull final PurchaseAdapter purchase)
    {
        final String token = purchase.getPurchaseToken();

        if (pendingTokens.contains(token))
        {
            logDebug("consumePurchase(): token already scheduled for consumption");
        }
        else
        {
            final List<String> productIds = purchase.getProductIds();

            for (final String productId : productIds)
            {
                final BillingProduct product = findProduct(productId);

                if (product == null)
                {
                    logWarning("consumePurchase(): unknown product ID " + productId);
                }
                else if (product.isConsumable())
                {
                    pendingTokens.add(token);
                    logDebug("consumePurchase(): consuming token");
                    final Runnable request = () -> consumeInApp(token, product, purchase);
                    startRequest(request);
                }
                else if (product.isSubscription())
                {
                    logDebug("consumePurchase(): found a subscription");
                }
                else if (product.isPerpetual())
                {
                    /* Acknowledge purchase */
                    pendingTokens.add(token);
                    logDebug("consumePurchase(): handling a perpetual product");
                    final Runnable request = () -> acknowledgePurchase(token, product, purchase);
                    startRequest(request);
                }
            }
        }
    }

    /**
     * Counts the request as busy and posts it to the main thread. There runIfConnected either
     * releases the count and runs the request, or starts a connection that releases it. When the
     * controller is inactive the count is undone and false is returned without running anything.
     * Example: busyCount 0 becomes 1 here and returns to 0 just before the request runs.
     */
    private boolean startRequest(@NonNull final Runnable request)
    {
        setBusy2(true);

        final boolean active = isActive();

        if (active)
            handler.post(() -> runIfConnected(request));
        else
            setBusy2(false);

        return active;
    }

    /**
     * An empty ID returns null without a lookup. The lock is needed because verification calls
     * this from background threads.
     */
    @Nullable
    private BillingProduct findProduct(@NonNull final String productId)
    {
        if (!productId.isEmpty())
        {
            synchronized (products)
            {
                return products.get(productId);
            }
        }

        return null;
    }

    /**
     * Synchronized because the connection listener writes the flag while registration may read it
     * on another thread.
     */
    private synchronized boolean isSubscriptionsSupported()
    {
        return subscriptionsSupported;
    }

    /**
     * Runs on the verification thread. Only a record that passes verifyHistory2 is posted back to
     * the main thread; a failing one is logged with its JSON and dropped.
     */
    @WorkerThread
    private void handleHistoryAsync2(@NonNull final HistoryData record)
    {
        if (verifyHistory2(record))
        {
            handler.post(() -> consumeHistoryOnMain(record));
        }
        else
        {
            logWarning("handleHistoryAsync(): failed to verify " + record.getOriginalJson());
        }
    }

    /**
     * Starts one background thread per non-empty list, which wraps and verifies each non-null
     * record in order; a null or empty list starts nothing.
     */
    private void handleHistory(@Nullable final List<PurchaseHistoryRecord> records)
    {
        if (records != null && !records.isEmpty())
        {
            new Thread()
            {
                @Override
                public void run()
                {
                    for (final PurchaseHistoryRecord record : records)
                    {
                        if (record != null)
                            handleHistoryAsync2(new PurchaseHistoryAdapter(record));
                    }
                }
            }
            .start();
        }
    }

    /**
     * Verification happens off the main thread; only verified purchases reach consumePurchase2, on
     * the main thread.
     */
    @WorkerThread
    private void handlePurchaseAsync2(@NonNull final PurchaseAdapter purchase)
    {
        if (verifyPurchase2(purchase))
        {
            handler.post(() -> consumePurchaseOnMain(purchase));
        }
        else
        {
            logWarning("handlePurchaseAsync(): failed to verify " + purchase.getOriginalJson());
        }
    }

    /**
     * One background thread per batch verifies the non-null purchases in list order and posts each
     * one to the main thread as soon as it passes.
     */
    private void handlePurchases(@Nullable final List<Purchase> purchases)
    {
        if (purchases != null && !purchases.isEmpty())
        {
            new Thread()
            {
                @Override
                public void run()
                {
                    for (final Purchase purchase : purchases)
                    {
                        if (purchase != null)
                            handlePurchaseAsync2(new PurchaseAdapter(purchase));
                    }
                }
            }
            .start();
        }
    }

    /**
     * Frees the token in pendingTokens first, whatever the outcome, so the purchase can be handled
     * again if it is redelivered. Codes 0 and 7, which the log treats as already owned, both count
     * as completed; any other code is reported and the listener is told the purchase failed.
     */
    private void onConsumeResponse(final BillingProduct product, final PurchaseAdapter purchase,
            final BillingResult result, final String outToken)
    {
        final int rc = result.getResponseCode();
        final PurchaseListener listener = product.getListener();

        pendingTokens.remove(outToken);

        if (rc == 0)
        {
            logDebug("consumePurchase(): consumed token");
            listener.onPurchaseCompleted(product, purchase);
        }
        else if (7 == rc)
        {
            logDebug("consumePurchase(): consumed token - already owned");
            listener.onPurchaseCompleted(product, purchase);
        }
        else
        {
            reportFailure(FailureReason.FAILED_TO_CONSUME_PURCHASE, rc);
            listener.onPurchaseFailed(product);
        }
    }

    /**
     * Runs on the main thread from startRequest; the response goes to onConsumeResponse together
     * with the token the library returns.
     */
    private void consumeInApp(final String token, final BillingProduct product, final PurchaseAdapter purchase)
    {
        final ConsumeParams params = ConsumeParams.newBuilder().setPurchaseToken(token).build();
        billingClient.consumeAsync(params, (result, outToken) ->
                onConsumeResponse(product, purchase, result, outToken));
    }

    /**
     * Same outcome rules as onConsumeResponse, applied to acknowledging perpetual products: 0 and
     * 7 complete, and any other code fails.
     */
    private void onAcknowledgeResponse(final BillingProduct product, final String token,
            final PurchaseAdapter purchase, final BillingResult result)
    {
        final int rc = result.getResponseCode();
        final PurchaseListener listener = product.getListener();

        pendingTokens.remove(token);

        if (rc == 0)
        {
            logDebug("consumePurchase(): handled a perpetual product");
            listener.onPurchaseCompleted(product, purchase);
        }
        else if (7 == rc)
        {
            logDebug("consumePurchase(): handled a perpetual product - already owned");
            listener.onPurchaseCompleted(product, purchase);
        }
        else
        {
            reportFailure(FailureReason.FAILED_TO_ACKNOWLEDGE_PURCHASE, rc);
            listener.onPurchaseFailed(product);
        }
    }

    /**
     * Acknowledges rather than consumes, so the perpetual product stays owned.
     */
    private void acknowledgePurchase(final String token, final BillingProduct product, final PurchaseAdapter purchase)
    {
        final AcknowledgePurchaseParams acknowledgeParams = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(token)
                .build();

        billingClient.acknowledgePurchase(acknowledgeParams, result ->
                onAcknowledgeResponse(product, token, purchase, result));
    }

    /**
     * Runs on the main thread. When connected, it releases the busy count taken by startRequest
     * and runs the request. Otherwise it passes the request to startServiceConnection2 without
     * retry, which releases the count when setup ends and runs the request only on success.
     */
    private void runIfConnected(final Runnable request)
    {
        if (serviceConnected)
        {
            setBusy2(false);
            request.run();
        }
        else
        {
            startServiceConnection2(request, false);
        }
    }

    /**
     * Main-thread entry point, posted from the verification thread.
     */
    private void consumeHistoryOnMain(final HistoryData data)
    {
        consumeHistory2(data);
    }

    private void consumePurchaseOnMain(final PurchaseAdapter purchase)
    {
        consumePurchase2(purchase);
    }

    /**
     * Postprocess for the in-app details query: makes the group current in in-app mode, which
     * queries the owned in-app purchases.
     */
    private static void disconnectGroup(final ProductGroup group)
    {
        group.connect(false, null);
    }

    /**
     * Postprocess for the subscription details query: makes the group current in subscription
     * mode.
     */
    private static void connectGroup(final ProductGroup group)
    {
        group.connect(true, null);
    }

    /**
     * Runs on the main thread after the connection check. It refuses when the controller is
     * inactive, another flow is pending, or the host activity is gone, destroyed or finishing.
     * pendingPurchase is set before the launch so the result callback can find it. A launch
     * returning 0 or 7 keeps it and counts the open flow as busy; any other code, or an exception,
     * clears it and reports FAILED_TO_START_PURCHASE.
     */
    private void launchPurchaseFlow(final WeakReference<Activity> activityRef, final PurchaseRequest request,
                                    final SkuDetailsWrapper details, final Activity activity)
    {
        if (isActive())
        {
            if (pendingPurchase == null)
            {
                final Activity host = activityRef.get();

                if (host == null)
                {
                    logWarning("startPurchase(): host activity invalid");
                }
                else if (host.isDestroyed())
                {
                    logWarning("startPurchase(): host activity destroyed");
                }
                else if (host.isFinishing())
                {
                    logWarning("startPurchase(): host activity finishing");
                }
                else
                {
                    logDebug("Launching in-app purchase flow");

                    pendingPurchase = request;

                    boolean result = false;
                    int rc;

                    try
                    {
                        final BillingFlowParams.ProductDetailsParams skuDetailsParams =
                                BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(details.details).build();
                        final BillingFlowParams billingFlowParams =
                                BillingFlowParams.newBuilder().setProductDetailsParamsList(new ArrayList<>(Collections.singletonList(skuDetailsParams))).build();
                        rc = this.billingClient.launchBillingFlow(activity, billingFlowParams).getResponseCode();

                        result = (rc == 0 || 7 == rc);
                    }
                    catch (Exception e)
                    {
                        logError(e);
                        // An exception yields no response code, so the fixed code 5 is reported in
                        // its place.
                        rc = 5;
                    }

                    if (result)
                    {
                        // Balanced by the setBusy2(false) in onPurchasesUpdated2 when the flow
                        // returns.
                        setBusy2(true);
                    }
                    else
                    {
                        pendingPurchase = null;
                        reportFailure(FailureReason.FAILED_TO_START_PURCHASE, rc);
                    }
                }
            }
            else
            {
                logInfo("startPurchase(): a purchase is already in progress");
            }
        }
        else
        {
            logWarning("startPurchase(): no longer valid");
        }
    }

    /**
     * Posts onManagerInitialized2 to the main thread once the first connection succeeds.
     */
    private void postInitialize()
    {
        handler.post(this::onManagerInitialized2);
    }

    /**
     * Called by the billing client for each purchase update. Code 0 sends purchases to
     * verification, and so does 7 when purchases are present. Code 7 with no purchases reports
     * onAlreadyOwned, but only if the request's product still exists and its ID still maps to that
     * same product. Code 1 is logged as a cancellation and any other code is reported. The failure
     * then goes to the requested product, or to each known product named in the returned
     * purchases.
     */
    @MainThread
    private void onPurchasesUpdated2(@NonNull final BillingResult result,
                                   @Nullable final List<Purchase> purchases)
    {
        final PurchaseRequest request = pendingPurchase;
        pendingPurchase = null;

        // If no flow was counted as busy, setBusy2 only logs the underflow and leaves the count at
        // zero.
        setBusy2(false);

        final int rc = result.getResponseCode();

        if (rc == 0)
        {
            logDebug("onPurchasesUpdated(): purchase ok");
            handlePurchases(purchases);
        }
        else if (7 == rc)
        {
            if (purchases == null || purchases.isEmpty())
            {
                if (request == null)
                {
                    logDebug("onPurchasesUpdated(): already-owned response, but no purchase initiated");
                }
                else
                {
                    final BillingProduct purchaseSource = request.getProduct();

                    if (purchaseSource == null)
                    {
                        logWarning("onPurchasesUpdated(): already-owned response, " +
                                "but no controller");
                    }
                    else
                    {
                        final String purchaseId = request.getProductId();
                        final BillingProduct requestedProduct = (purchaseId == null) ? null : findProduct(purchaseId);

                        // Comparing with the looked-up product skips the callback when the
                        // request's product was unregistered or replaced by a later registration
                        // under the same ID.
                        if (purchaseSource.equals(requestedProduct))
                        {
                            logDebug("onPurchasesUpdated(): initiated purchase is already owned");
                            requestedProduct.getListener().onAlreadyOwned(requestedProduct);
                        }
                        else
                        {
                            logWarning("onPurchasesUpdated(): already-owned response, " +
                                    "but controller does not exist or match");
                        }
                    }
                }
            }
            else
            {
                logDebug("onPurchasesUpdated(): handling already-owned purchases");
                handlePurchases(purchases);
            }
        }
        else
        {
            if (1 == rc)
            {
                logDebug("onPurchasesUpdated(): user cancelled the purchase flow - skipping");
            }
            else
            {
                reportFailure(FailureReason.FAILED_TO_UPDATE_PURCHASE, rc);
            }

            if (purchases == null || purchases.isEmpty())
            {
                if (request != null)
                {
                    final BillingProduct purchaseSource = request.getProduct();

                    if (purchaseSource != null)
                    {
                        final String purchaseId = request.getProductId();
                        final BillingProduct requestedProduct = (purchaseId == null) ? null : findProduct(purchaseId);

                        if (purchaseSource.equals(requestedProduct))
                            requestedProduct.getListener().onPurchaseFailed(requestedProduct);
                    }
                }
            }
            else
            {
                for (final Purchase record : purchases)
                {
                    if (record == null)
                        continue;

                    for (final String purchaseId : record.getProducts())
                    {
                        final BillingProduct resultProduct = findProduct(purchaseId);

                        if (resultProduct != null)
                            resultProduct.getListener().onPurchaseFailed(resultProduct);
                    }
                }
            }
        }
    }

    /**
     * Builds one details query from the group's entries whose subscription flag matches subs. When
     * no entry matches, no query is sent, the listener is never called and the refreshDetails
     * postprocess does not run.
     */
    private void querySkuDetails(@NonNull final ProductGroup group, final boolean subs,
                                @NonNull final ProductDetailsResponseListener listener)
    {
        final List<QueryProductDetailsParams.Product> productList = new ArrayList<>();

        for (final ProductEntry entry : group.entries.values())
        {
            final ProductDefinition productDef = entry.getDefinition();

            if (productDef.isSubscription() != subs)
                continue;

            final QueryProductDetailsParams.Product product =
                    QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(productDef.getId())
                    .setProductType(subs ? "subs" : "inapp")
                    .build();

            productList.add(product);
        }

        if (!productList.isEmpty())
        {
            final QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                    .setProductList(productList)
                    .build();

            billingClient.queryProductDetailsAsync(params, listener);
        }
    }

    /**
     * Makes the group current for queryListener and sends the owned-purchases query for its type.
     * For subscriptions nothing is queried unless support was reported at connection time, so no
     * purchases are reported for the group in that case.
     */
    private void setProductGroup(@NonNull final ProductGroup group, final boolean isSubs)
    {
        subscriptionResult = null;
        currentGroup = group;

        subscriptionMode = isSubs;

        if (isSubs)
        {
            if (isSubscriptionsSupported())
            {
                this.billingClient.queryPurchasesAsync(
                        QueryPurchasesParams.newBuilder().setProductType("subs").build(),
                        queryListener);
            }
        }
        else
        {
            this.billingClient.queryPurchasesAsync(
                    QueryPurchasesParams.newBuilder().setProductType("inapp").build(),
                    queryListener);
        }
    }

    /**
     * Creates and stores a BillingProduct for one definition, replacing any earlier product with
     * the same ID. Returns null for a null definition, for an empty ID, or for a subscription
     * while subscriptionsSupported is false, which holds until a connection has reported support.
     */
    @Nullable
    private ProductEntry registerProduct2(@Nullable final ProductDefinition product,
                                         @NonNull final PurchaseListener listener)
    {
        if (product == null)
        {
            logWarning("registerProduct(): " + "product is null");
        }
        else
        {
            final String productId = product.getId();

            if (productId.isEmpty())
            {
                logWarning("registerProduct(): " + "product ID is empty");
            }
            else if (!product.isSubscription() || isSubscriptionsSupported())
            {
                final BillingProduct newEntry = new BillingProduct(this, product, listener);

                synchronized (products)
                {
                    products.put(productId, newEntry);
                    return newEntry;
                }
            }
            else
            {
                logWarning("registerProduct(): subscriptions are not " +
                        "supported for product ID " + productId);
            }
        }

        return null;
    }

    /**
     * A counter rather than a flag, so overlapping requests keep isBusy true until all of them
     * finish. A decrement at zero only logs and leaves the count at zero. Example: two
     * startRequest calls raise it to 2; after one request runs it is 1, and isBusy stays true.
     */
    private synchronized void setBusy2(final boolean busy)
    {
        if (busy)
        {
            busyCount += 1;
        }
        else if (busyCount > 0)
        {
            busyCount -= 1;
        }
        else
        {
            logInfo("setBusy(false) --> underflow detected");
        }
    }

    private synchronized void setSubscriptionsSupported(final boolean supported)
    {
        subscriptionsSupported = supported;
    }

    private synchronized void setActive(final boolean value)
    {
        active = value;
    }

    /**
     * Connects the billing client only if the controller is active; otherwise it just releases the
     * busy count. On success it marks the service connected, records subscription support,
     * releases one busy count and runs the postprocess. A failed setup releases the count and
     * reports the failure. On disconnect it clears both flags, and when repeatOnFailure is set it
     * posts one reconnect with retries turned off, so a call retries at most once.
     */
    @MainThread
    private void startServiceConnection2(@NonNull final Runnable connectedPostprocess,
                                        final boolean repeatOnFailure)
    {
        if (isActive())
        {
            billingClient.startConnection(new BillingClientStateListener()
            {
                @Override
                public void onBillingSetupFinished(@NonNull final BillingResult result)
                {
                    final int rc = result.getResponseCode();

                    logDebug("startServiceConnection(): setup finished, rc = " + rc);

                    if (rc == 0)
                    {
                        serviceConnected = true;

                        /* Special case for subscriptions */
                        final BillingResult subscriptionResult = billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);
                        final int subscriptionResp = subscriptionResult.getResponseCode();
                        final boolean subscriptionsOk =
                                (subscriptionResp == 0);
                        setSubscriptionsSupported(subscriptionsOk);

                        if (!subscriptionsOk)
                        {
                            logWarning("subscriptions are not supported; " +
                                    "got error response: " + subscriptionResp +
                                    ", msg: " + subscriptionResult.getDebugMessage());
                        }

                        /* The billing client is ready */
                        setBusy2(false);
                        connectedPostprocess.run();
                    }
                    else
                    {
                        setBusy2(false);
                        reportFailure(FailureReason.FAILED_TO_START_CONNECTION, rc);
                    }
                }

                @Override
                public void onBillingServiceDisconnected()
                {
                    serviceConnected = false;
                    setSubscriptionsSupported(false);

                    if (repeatOnFailure)
                    {
                        handler.post(() -> retryConnection(connectedPostprocess));
                    }
                    else
                    {
                        setBusy2(false);
                    }
                }

                private void retryConnection(final Runnable postprocess)
                {
                    startServiceConnection2(postprocess, false);
                }
            });
        }
        else
        {
            setBusy2(false);
        }
    }

    /**
     * Marks the controller inactive before ending the connection, so startRequest refuses new
     * requests from then on. The client is ended only if it reports ready.
     */
    private void disconnect()
    {
        setActive(false);

        if (billingClient.isReady())
            billingClient.endConnection();

        onManagerTerminated2();
    }

    private void unregisterProduct(@NonNull final String productId)
    {
        if (!productId.isEmpty())
        {
            synchronized (products)
            {
                products.remove(productId);
            }
        }
    }

    /**
     * Produces the verdict for a history record across its product IDs. An ID with no registered
     * product, or with no details, fails the whole record. For each ID the listener's verdict is
     * taken; when the listener returns null, the signature check decides and its result is
     * returned at once. Otherwise the last verdict is returned, and a record with no IDs yields
     * false. Example: for IDs a and b, with the listener returning TRUE for a and null for b, the
     * result is the signature check.
     */
    @WorkerThread
    private boolean verifyHistory2(@NonNull final HistoryData data)
    {
        Boolean verified = Boolean.FALSE;

        for (final String productId : data.getProductIds())
        {
            final BillingProduct product = findProduct(productId);

            if (product == null || product.getDetails() == null)
            {
                logWarning("verifyHistory(): unknown product ID " + productId);
                return false;
            }

            verified = product.getListener().verifyHistory(product, data);

            /* No verdict from the listener: check the signature instead */
            if (verified == null)
            {
                try
                {
                    return SignatureVerifier.verify(publicKey, data.getOriginalJson(), data.getSignature(), true);
                }
                catch (final IOException e)
                {
                    logException(e);
                    return false;
                }
            }
        }

        return verified;
    }

    /**
     * Same rules as verifyHistory2, applied to a purchase and the listener's verifyPurchase.
     */
    @WorkerThread
    private boolean verifyPurchase2(@NonNull final PurchaseData data)
    {
        Boolean verified = Boolean.FALSE;

        for (final String productId : data.getProductIds())
        {
            final BillingProduct product = findProduct(productId);

            if (product == null || product.getDetails() == null)
            {
                logWarning("verifyPurchase(): unknown product ID " + productId);
                return false;
            }

            verified = product.getListener().verifyPurchase(product, data);

            /* No verdict from the listener: check the signature instead */
            if (verified == null)
            {
                try
                {
                    return SignatureVerifier.verify(publicKey, data.getOriginalJson(), data.getSignature(), true);
                }
                catch (final IOException e)
                {
                    logException(e);
                    return false;
                }
            }
        }

        return verified;
    }

    /**
     * The controller goes inactive first, so isValid is false for every group while they are
     * released. Groups are copied and cleared under the lock and then released from the copy,
     * because release removes the group from groups and iterating that set directly would throw
     * ConcurrentModificationException.
     */
    @Override
    @MainThread
    public void terminate()
    {
        logDebug("terminate()");

        setActive(false);
        final AbstractCollection<ProductRegistration> copy;

        synchronized (groups)
        {
            copy = new LinkedHashSet<>(groups);
            groups.clear();
        }

        for (final ProductRegistration group : copy)
        {
            group.release();
        }

        disconnect();
    }

    /**
     * Takes one busy count, which startServiceConnection2 releases when setup ends. initializeTask
     * is the postprocess, with one retry after a disconnect.
     */
    @Override
    @MainThread
    public void initialize(@NonNull final Activity activity)
    {
        logDebug("initialize()");
        setActive(true);
        setBusy2(true);
        startServiceConnection2(initializeTask, true);
    }

    public synchronized boolean isBusy()
    {
        return busyCount > 0;
    }

    /**
     * Registers every definition under the listener and collects them in one group. An empty
     * array, or a null from registerProduct2, fails the call: the group is released, which
     * unregisters the products already added, and null is returned. On success the group becomes
     * valid, and one details refresh is scheduled per type present, each followed by the
     * owned-purchases query for that type. Example: two in-app and one subscription definition
     * give countInApp 2 and countSubs 1, so both refreshes run and busyCount rises by two.
     */
    @Override
    @Nullable
    public ProductRegistration registerProducts(@NonNull final PurchaseListener listener,
                                        @NonNull final ProductDefinition[] products)
    {
        int countInApp = 0;
        int countSubs = 0;
        final ProductGroup newGroup = new ProductGroup();

        boolean result = products.length > 0;

        for (final ProductDefinition product : products)
        {
            final ProductEntry entry = registerProduct2(product, listener);

            if (entry == null)
            {
                result = false;
                break;
            }

            newGroup.addProduct(entry);

            if (entry.isSubscription())
                countSubs += 1;
            else
                countInApp += 1;
        }

        if (result)
        {
            synchronized (groups)
            {
                groups.add(newGroup);
            }

            if (countInApp > 0)
            {
                final Runnable disconnectGroup = () -> disconnectGroup(newGroup);
                newGroup.refreshDetails(false, disconnectGroup);
            }

            if (countSubs > 0)
            {
                final Runnable connectGroup = () -> connectGroup(newGroup);
                newGroup.refreshDetails(true, connectGroup);
            }

            return newGroup;
        }

        newGroup.release();
        return null;
    }

    /**
     * Only logs by default; as a protected method it can be overridden by subclasses to react to
     * failures.
     */
    protected void reportFailure(@NonNull final FailureReason reason, final int rc)
    {
        logWarning((reason + ", rc = " + rc));
    }

    /**
     * Refused while any request or flow is counted busy. The activity is kept weakly for the
     * liveness checks in launchPurchaseFlow and strongly as the launch argument. The return value
     * says whether the request was scheduled, not whether the flow launched.
     */
    boolean purchase(@NonNull final Activity activity, @NonNull final BillingProduct product,
            @NonNull final SkuDetailsWrapper optionData)
    {
        if (isBusy())
        {
            logWarning("startPurchase(): busy");
            return false;
        }

        final PurchaseRequest request = new PurchaseRequest(product, optionData);
        final WeakReference<Activity> activityRef = new WeakReference<>(activity);
        final Runnable purchaseRequest = () -> launchPurchaseFlow(activityRef, request, optionData, activity);

        return startRequest(purchaseRequest);
    }

    public synchronized boolean isActive()
    {
        return active;
    }
}
