/*
 * Stand-in for the Amazon In-App Purchasing SDK v1 class com.amazon.inapp.purchasing.PurchasingManager,
 * which is not on Maven Central. Only the members the app calls.
 *
 * It answers UNPAID: item data lists the products and prices of the classpath file
 * store/products.json (stubs/resources; Play's product format, "inapp" read as ENTITLED and "subs"
 * as SUBSCRIPTION), a purchase answers FAILED, and purchase updates answer no receipts. Only code
 * among the tests may make it answer paid, through setPaidStore; the tests' receipts carry a purchase
 * token signed with stubs/data/store/private-key.txt, which the stub entitlement server verifies.
 *
 * As in the SDK, each initiate... call returns a request id at once and the response reaches the
 * registered observer later on another thread (here a daemon thread, after CALLBACK_DELAY_MS).
 */
package com.amazon.inapp.purchasing;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import com.android.vending.billing.InAppBillingStandInService;

public final class PurchasingManager {

    /** The user id of the stand-in's store account. */
    public static final String USER_ID = "amazon-stand-in-user";

    /** Receipts per purchase-updates page; small, so that paging is used. */
    static final int RECEIPTS_PER_PAGE = 2;

    /** The delay before a response is delivered, so the caller is waiting by then. */
    static final long CALLBACK_DELAY_MS = 100;

    private static final String TAG = "AmazonIapStandIn";

    /**
     * Paid answers, for code among the tests only.
     */
    public interface PaidStore {
        /** The receipt of the purchase of sku, or null when it is not bought. */
        Receipt buy(String sku);

        /** The receipts owned. */
        List<Receipt> owned();
    }

    private static volatile PaidStore _paidStore = null;
    private static volatile PurchasingObserver _observer = null;

    private static final ScheduledExecutorService _executor = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "amazon-iap-stand-in");
            thread.setDaemon(true);
            return thread;
        }
    });

    private PurchasingManager() {
    }

    /** The test hook: null (the default) answers unpaid. */
    public static void setPaidStore(PaidStore paidStore) {
        _paidStore = paidStore;
    }

    public static void registerObserver(PurchasingObserver observer) {
        _observer = observer;
    }

    public static String initiateItemDataRequest(final Set<String> skus) {
        final String requestId = UUID.randomUUID().toString();
        deliver(new Runnable() {
            @Override
            public void run() {
                Map<String, Item> items = new HashMap<String, Item>();
                for (JSONObject product : InAppBillingStandInService.readProducts()) {
                    String sku = product.optString("productId");
                    Item.ItemType type = "subs".equals(product.optString("type")) ? Item.ItemType.SUBSCRIPTION : Item.ItemType.ENTITLED;
                    if (skus.contains(sku)) {
                        items.put(sku, new Item(sku, type, product.optString("price"), product.optString("title"), product.optString("description")));
                    }
                }
                Set<String> unavailable = new HashSet<String>(skus);
                unavailable.removeAll(items.keySet());

                _observer.onItemDataResponse(new ItemDataResponse(requestId, unavailable,
                        unavailable.isEmpty() ? ItemDataResponse.ItemDataRequestStatus.SUCCESSFUL
                                : ItemDataResponse.ItemDataRequestStatus.SUCCESSFUL_WITH_UNAVAILABLE_SKUS,
                        items));
            }
        });
        return requestId;
    }

    public static String initiatePurchaseRequest(final String sku) {
        final String requestId = UUID.randomUUID().toString();
        deliver(new Runnable() {
            @Override
            public void run() {
                PaidStore paidStore = _paidStore;
                Receipt receipt = (paidStore != null) ? paidStore.buy(sku) : null;
                _observer.onPurchaseResponse(new PurchaseResponse(requestId, USER_ID,
                        (receipt != null) ? PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL : PurchaseResponse.PurchaseRequestStatus.FAILED,
                        receipt));
            }
        });
        return requestId;
    }

    public static String initiatePurchaseUpdatesRequest(final Offset offset) {
        final String requestId = UUID.randomUUID().toString();
        deliver(new Runnable() {
            @Override
            public void run() {
                PaidStore paidStore = _paidStore;
                List<Receipt> owned = (paidStore != null) ? paidStore.owned() : null;
                if (owned == null) {
                    owned = new ArrayList<Receipt>();
                }
                int start = Math.min(offset.index, owned.size());
                int end = Math.min(start + RECEIPTS_PER_PAGE, owned.size());

                _observer.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(requestId, USER_ID,
                        PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.SUCCESSFUL,
                        new LinkedHashSet<Receipt>(owned.subList(start, end)), new Offset(end), end < owned.size()));
            }
        });
        return requestId;
    }

    private static void deliver(final Runnable response) {
        _executor.schedule(new Runnable() {
            @Override
            public void run() {
                if (_observer == null) {
                    Log.w(TAG, "No observer registered; response dropped.");
                    return;
                }
                try {
                    response.run();
                } catch (RuntimeException e) {
                    Log.e(TAG, "Observer failed.", e);
                }
            }
        }, CALLBACK_DELAY_MS, TimeUnit.MILLISECONDS);
    }
}
