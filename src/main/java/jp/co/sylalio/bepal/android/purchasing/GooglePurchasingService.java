/*
 * Talks to the Play Store in-app billing service through its bound AIDL interface, using API
 * version 3. It looks up product details, runs one purchase at a time and lists owned purchases.
 * Every billing call first goes through bindIfNotBound under _bindLock, which binds and waits for
 * the ServiceConnection callback to set _billingService. A purchase launches the buy intent and
 * then blocks its thread on _purchaseLock. The hosting activity must pass its activity results to
 * handleActivityResult, which stores the result and wakes that thread. Because results arrive on
 * the main thread, purchase has to be called from another thread.
 */
package jp.co.sylalio.bepal.android.purchasing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;
import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

import jp.co.sylalio.bepal.android.MainApplication;
import jp.co.sylalio.bepal.android.debug.log.DpsLog;
import jp.co.sylalio.bepal.android.debug.log.DpsLogCategory;

import org.json.JSONException;

public class GooglePurchasingService extends PurchasingService {

    /**
     * Picks request codes for buy intents. nextInt(Integer.MAX_VALUE) returns 0 to MAX_VALUE-1, so
     * it never produces -1, the "no pending purchase" value.
     */
    private static final Random _random = new Random();

    /**
     * The application context is used for the package name and for binding, so the binding is not
     * tied to any activity's lifetime.
     */
    Context _appContext = MainApplication.getAppContext();

    /**
     * Guards _billingService. bindIfNotBound waits on this lock and onServiceConnected notifies
     * it.
     */
    private final Object _bindLock = new Object();
    /**
     * purchase waits on this lock and handleActivityResult notifies it.
     */
    private final Object _purchaseLock = new Object();

    private IInAppBillingService _billingService = null;

    /**
     * Set by compareAndSet at the start of purchase and cleared in its finally block, so only one
     * purchase runs at a time.
     */
    private AtomicBoolean _purchasing = new AtomicBoolean(false);
    /**
     * Holds the request code of the most recent buy intent and stays at -1 until the first
     * purchase. It is never reset afterwards, so a late result carrying the same code would still
     * match.
     */
    private int _pendingRequestCode = -1;

    // cached Activity result data for pending purchase
    private int _activityResultCode = -1;
    /**
     * Written by handleActivityResult before it notifies, and read by purchase after it wakes.
     */
    private Intent _activityData = null;

    /**
     * Android calls these callbacks after bindService connects and when the service process goes
     * away.
     */
    private final ServiceConnection _serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            DpsLog.d(DpsLogCategory.PURCHASING, "Google purchasing service connected.");

            synchronized (_bindLock) {

                // This is assigned before notifyAll, so a thread woken in bindIfNotBound sees a
                // non-null service.
                _billingService = getInAppBillingService(service);

                try {
                    // The support checks only log. A failed check does not clear _billingService,
                    // so later calls still go ahead.
                    Response responseCode = Response.fromInt(
                            _billingService.isBillingSupported(3, _appContext.getPackageName(), Product.Type.SINGLE.toString()));

                    if (responseCode != Response.OK) {
                        DpsLog.e(DpsLogCategory.PURCHASING, "v3 in-app billing not supported. Response: %s", responseCode);
                    } else {
                        DpsLog.d(DpsLogCategory.PURCHASING, "v3 in-app billing supported.");
                    }

                    responseCode = Response.fromInt(
                            _billingService.isBillingSupported(3, _appContext.getPackageName(), Product.Type.SUBSCRIPTION.toString()));
                    if (responseCode != Response.OK) {
                        DpsLog.e(DpsLogCategory.PURCHASING, "v3 subscriptions not supported. Response: %s", responseCode);
                    } else {
                        DpsLog.d(DpsLogCategory.PURCHASING, "v3 subscriptions supported.");
                    }

                } catch (RemoteException e) {
                    DpsLog.e(DpsLogCategory.PURCHASING, e, "Error while checking for billing support.");
                }

                // This runs even when the support check threw, so bindIfNotBound stops waiting as
                // soon as the service object is set.
                _bindLock.notifyAll();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

            DpsLog.d(DpsLogCategory.PURCHASING, "Google purchasing service disconnected.");

            synchronized (_bindLock) {
                // With the service cleared, the next billing call rebinds through bindIfNotBound.
                _billingService = null;
            }
        }
    };

    /**
     * Wraps the binder in the AIDL stub proxy. The method is package-private and can be
     * overridden.
     */
    IInAppBillingService getInAppBillingService(IBinder service) {
        return IInAppBillingService.Stub.asInterface(service);
    }

    /**
     * Asks only for in-app (SINGLE) details, sending at most 20 ids per getSkuDetails call. It
     * returns null if any batch fails, lacks DETAILS_LIST or throws RemoteException, and entries
     * that fail to parse are skipped. An empty id list gives zero batches, so it returns an empty
     * list without binding.
     */
    @Override
    public List<Product> getProducts(List<String> productIds) throws InterruptedException {

        List<Product> products = null;
        try {
            // batch by 20
            int count = 20;

            // This is rounded-up division. For 45 ids, 45/20 = 2 plus 1 for the remainder of 5
            // gives 3 batches: [0,20), [20,40) and [40,45).
            int batches = productIds.size() / count + ((productIds.size() % count > 0) ? 1 : 0);

            products = new ArrayList<>();
            for(int i=0; i<batches; ++i) {
                Bundle skuDetails = new Bundle();
                int start = count * i;
                int end = Math.min(start + count, productIds.size());
                skuDetails.putStringArrayList(
                        "ITEM_ID_LIST",
                        new ArrayList<>(productIds.subList(start, end)));

                Bundle response;
                // The lock is held across the bind and the call, so onServiceDisconnected cannot
                // null the service in between.
                synchronized(_bindLock) {
                    bindIfNotBound();
                    response = _billingService.getSkuDetails(
                            3, _appContext.getPackageName(), Product.Type.SINGLE.toString(), skuDetails);
                }

                Response responseCode = getResponseCodeFromIntentOrBundle(response);
                if (responseCode != Response.OK) {
                    DpsLog.e(DpsLogCategory.PURCHASING, "getSkuDetails() failed with response %s", responseCode);
                    // Products already collected from earlier batches are thrown away.
                    return null;

                } else if (!response.containsKey("DETAILS_LIST")) {
                    DpsLog.e(DpsLogCategory.PURCHASING, "Invalid getSkuDetails() response");
                    return null;
                }

                // DETAILS_LIST is a list of product JSON strings
                ArrayList<String> productJsonList = response.getStringArrayList("DETAILS_LIST");
                // An empty list is only logged, and the loop carries on with the next batch.
                if (productJsonList.isEmpty()) {
                    DpsLog.d(DpsLogCategory.PURCHASING, "getSkuDetails() returned empty list.");
                }

                // parse JSON strings into Product objects
                for (String productJson : productJsonList) {
                    try {
                        Product product = new Product(productJson);
                        DpsLog.d(DpsLogCategory.PURCHASING, "Got sku details: %s", product);
                        products.add(product);

                    } catch (JSONException e) {
                        DpsLog.e(DpsLogCategory.PURCHASING, e, "Error parsing product from getSkuDetails JSON: %s", productJson);
                    }
                }
            }

        } catch (RemoteException e) {
            DpsLog.e(DpsLogCategory.PURCHASING, e, "Billing service error");
            products = null;
        }

        return products;
    }

    /**
     * Returns a PurchaseResponse whose receipt is set only when both the activity result and the
     * billing code are OK. It returns null on remote or intent errors, null result data, missing
     * purchase data or signature, or unparseable purchase JSON. A second concurrent call throws
     * IllegalStateException without touching the first purchase's state.
     */
    @Override
    public PurchasingService.PurchaseResponse purchase(PurchasingActivity activity, String productId, String developerPayload) throws InterruptedException {

        if (!_purchasing.compareAndSet(false, true)) {
            throw new IllegalStateException("Can't start purchase because another purchase is in progress");
        }

        PurchaseResponse purchaseResponse = new PurchaseResponse();

        try {
            Bundle response;
            synchronized (_bindLock) {
                bindIfNotBound();

                DpsLog.d(DpsLogCategory.PURCHASING, "Constructing buy intent for %s", productId);
                // A product the store lists as a subscription is bought as one; any other as in-app.
                Bundle skus = new Bundle();
                skus.putStringArrayList("ITEM_ID_LIST", new ArrayList<>(Arrays.asList(productId)));
                // The response code of this lookup is not checked. A null or empty DETAILS_LIST
                // falls through to SINGLE.
                ArrayList<String> subscriptions = _billingService.getSkuDetails(
                        3, _appContext.getPackageName(), Product.Type.SUBSCRIPTION.toString(), skus).getStringArrayList("DETAILS_LIST");
                Product.Type type = (subscriptions != null && !subscriptions.isEmpty()) ? Product.Type.SUBSCRIPTION : Product.Type.SINGLE;
                response = _billingService.getBuyIntent(
                        3, _appContext.getPackageName(), productId, type.toString(), developerPayload);
            }

            purchaseResponse.response = getResponseCodeFromIntentOrBundle(response);
            if (purchaseResponse.response != Response.OK) {
                DpsLog.e(DpsLogCategory.PURCHASING, "getBuyIntent() for %s failed with response %s", productId, purchaseResponse.response);
                return purchaseResponse;
            }

            // Start the purchase activity
            PendingIntent pendingIntent = (PendingIntent) response.getParcelable("BUY_INTENT");

            // The code is set before the intent starts, so handleActivityResult can match the
            // result to this purchase.
            _pendingRequestCode = _random.nextInt(Integer.MAX_VALUE);

            // wait for intent to complete
            synchronized (_purchaseLock) {
                DpsLog.d(DpsLogCategory.PURCHASING, "Starting buy intent for %s. Request code: %s", productId, _pendingRequestCode);

                // The intent is started while _purchaseLock is held, and handleActivityResult must
                // take that lock to notify. The wakeup therefore cannot happen before wait
                // releases the lock.
                activity.startIntentSenderForResult(
                        pendingIntent.getIntentSender(), _pendingRequestCode, new Intent(), 0, 0, 0);
                // Waits with no timeout until handleActivityResult delivers the matching result.
                _purchaseLock.wait();
            }

            // process the response from the activity
            if (_activityData == null) {
                DpsLog.e(DpsLogCategory.PURCHASING, "Null data in purchase activity result for %s", productId);
                return null;
            }

            // The result Intent's extras are read for RESPONSE_CODE. A missing code counts as OK.
            purchaseResponse.response = getResponseCodeFromIntentOrBundle(_activityData);

            String inAppPurchaseData = _activityData.getStringExtra("INAPP_PURCHASE_DATA");
            String inAppPurchaseSignature = _activityData.getStringExtra("INAPP_DATA_SIGNATURE");

            // RESULT_OK with an OK code yields a receipt. RESULT_OK with any other code, a cancel,
            // or an unknown result code returns the response with a null receipt.
            if (_activityResultCode == Activity.RESULT_OK && purchaseResponse.response == Response.OK) {
                DpsLog.d(DpsLogCategory.PURCHASING, "Got successful purchase response for %s", productId);
                DpsLog.d(DpsLogCategory.PURCHASING, "Purchase data: %s", inAppPurchaseData);
                DpsLog.d(DpsLogCategory.PURCHASING, "Signature: %s", inAppPurchaseSignature);

                if (inAppPurchaseData == null || inAppPurchaseSignature == null) {
                    DpsLog.e(DpsLogCategory.PURCHASING, "Null purchase data or signature for %s", productId);
                    return null;
                }

                try {
                    purchaseResponse.receipt = new Receipt(inAppPurchaseData, inAppPurchaseSignature);
                } catch (JSONException e) {
                    DpsLog.e(DpsLogCategory.PURCHASING, e, "Error parsing purchase data JSON: %s", inAppPurchaseData);
                    return null;
                }

            } else if (_activityResultCode == Activity.RESULT_OK) {
                DpsLog.e(DpsLogCategory.PURCHASING, "Purchase result not OK. Response: %s", purchaseResponse.response);
            } else if (_activityResultCode == Activity.RESULT_CANCELED) {
                DpsLog.d(DpsLogCategory.PURCHASING, "Purchase cancelled. Response: %s", purchaseResponse.response);
            } else {
                DpsLog.e(DpsLogCategory.PURCHASING, "Unknown purchase activity result: %s, response: %s", _activityResultCode, purchaseResponse.response);
            }

        } catch (RemoteException e) {
            DpsLog.e(DpsLogCategory.PURCHASING, e, "Billing service error");
            return null;

        } catch (IntentSender.SendIntentException e) {
            DpsLog.e(DpsLogCategory.PURCHASING, e, "Billing service intent error");
            return null;

        } finally {
            // This runs on every exit, including the null returns and exceptions, so a failed
            // purchase never blocks the next one.
            _purchasing.set(false);
        }

        return purchaseResponse;
    }

    /**
     * Returns true only when requestCode equals the pending code. The result fields are stored
     * before notifyAll so the woken purchase thread reads them. While no purchase has run, the
     * pending code is -1 and mismatches are not logged.
     */
    @Override
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {

        boolean handled = false;

        // we need to check the request code since the activity may receive multiple activity results
        // we only care about the activity related to purchasing
        if (requestCode != _pendingRequestCode) {
            if (_pendingRequestCode != -1) {
                DpsLog.d(DpsLogCategory.PURCHASING, "Disregarding activity result %s: expected %s", requestCode, _pendingRequestCode);
            }
        } else {
            DpsLog.d(DpsLogCategory.PURCHASING, "Waking pending purchase with result %s", requestCode);
            _activityResultCode = resultCode;
            _activityData = data;
            synchronized (_purchaseLock) {
                _purchaseLock.notifyAll();
            }

            handled = true;
        }

        return handled;
    }

    /**
     * Collects owned in-app (SINGLE) purchases and subscriptions, following continuation tokens page by page.
     * Returns null if any page fails or lacks one of the three lists. Entries that fail to parse
     * are skipped.
     */
    @Override
    public List<Receipt> getReceipts() throws InterruptedException {

        List<Receipt> receipts = new ArrayList<>();

        try {
            // In-app purchases first, then subscriptions.
            for (Product.Type type : Product.Type.values()) {
                // The token is reset for each type, so each type's paging starts from the first
                // page.
                String continuationToken = null;

                // loop until no more continuation tokens
                do {
                    Bundle ownedItems;
                    synchronized (_bindLock) {
                        bindIfNotBound();

                        ownedItems = _billingService.getPurchases(
                                3, _appContext.getPackageName(), type.toString(), continuationToken);
                    }

                    Response responseCode = getResponseCodeFromIntentOrBundle(ownedItems);
                    if (responseCode != Response.OK) {
                        DpsLog.e(DpsLogCategory.PURCHASING, "getPurchases() failed with response %s", responseCode);
                        return null;

                    } else if (!ownedItems.containsKey("INAPP_PURCHASE_ITEM_LIST") ||
                               !ownedItems.containsKey("INAPP_PURCHASE_DATA_LIST") ||
                               !ownedItems.containsKey("INAPP_DATA_SIGNATURE_LIST")) {

                        DpsLog.e(DpsLogCategory.PURCHASING, "getPurchases() response doesn't contain required fields.");
                        return null;
                    }

                    ArrayList<String> itemIds = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                    ArrayList<String> purchaseDataJsonList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                    ArrayList<String> signatures = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                    // A null or empty token ends the do-while loop for this type.
                    continuationToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");

                    DpsLog.d(DpsLogCategory.PURCHASING, "Got purchases with ids: %s", itemIds);
                    DpsLog.d(DpsLogCategory.PURCHASING, "Purchase data list: %s", purchaseDataJsonList);
                    DpsLog.d(DpsLogCategory.PURCHASING, "Signature list: %s", signatures);
                    DpsLog.d(DpsLogCategory.PURCHASING, "Continuation token: %s", continuationToken);

                    // Purchase data and signatures are paired by index. The item id list is only
                    // logged.
                    for (int i = 0; i < purchaseDataJsonList.size(); ++i) {
                        String inAppPurchaseData = purchaseDataJsonList.get(i);
                        String inAppPurchaseSignature = signatures.get(i);

                        try {
                            Receipt receipt = new Receipt(inAppPurchaseData, inAppPurchaseSignature);
                            receipts.add(receipt);

                        } catch (JSONException e) {
                            DpsLog.e(DpsLogCategory.PURCHASING, e, "Error parsing purchase data JSON: %s", inAppPurchaseData);
                        }
                    }

                } while (!Strings.isNullOrEmpty(continuationToken));
            }

        } catch (RemoteException e) {
            DpsLog.e(DpsLogCategory.PURCHASING, e, "Billing service error");
            // Receipts already gathered are discarded, so callers get either the full list or
            // null.
            receipts = null;
        }

        return receipts;
    }

    /**
     * Callers already hold _bindLock, and Java monitors are reentrant, so this nested synchronized
     * block is allowed. wait releases the lock so onServiceConnected can enter and set the
     * service. It waits at most 5000 ms once, then throws RemoteException, which each caller turns
     * into a null result. If the service is already bound, it returns at once.
     */
    private void bindIfNotBound() throws RemoteException, InterruptedException {

        synchronized (_bindLock) {
            if (_billingService == null) {
                Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
                // bindService needs an explicit intent on newer Android versions, so the Play
                // Store package is set.
                serviceIntent.setPackage("com.android.vending");

                _appContext.bindService(serviceIntent, _serviceConnection, Context.BIND_AUTO_CREATE);
                _bindLock.wait(5000);
                if (_billingService == null) {
                    DpsLog.e(DpsLogCategory.PURCHASING, "_billingService init timed out");
                    throw new RemoteException("_billingService not initialized");
                }
            }
        }
    }

    /**
     * Accepts only an Intent, whose extras are read, or a Bundle; any other argument throws
     * IllegalArgumentException. An Integer or Long code goes through Response.fromInt, which
     * throws IllegalArgumentException for a value outside 0 to 8, for example 9. Any other value
     * type throws RuntimeException.
     */
    private Response getResponseCodeFromIntentOrBundle(Object data) {

        Object response;
        String source;
        if (data instanceof Intent) {
            response = ((Intent)data).getExtras().get("RESPONSE_CODE");
            source = "Intent";

        } else if (data instanceof Bundle) {
            response = ((Bundle)data).get("RESPONSE_CODE");
            source = "Bundle";

        } else {
            throw new IllegalArgumentException("data must be an Intent or a Bundle.");
        }

        Response responseCode;
        if (response == null) {
            // a missing response code is treated as success
            DpsLog.w(DpsLogCategory.PURCHASING, "%s with no response code, assuming OK (known issue)", source);
            responseCode = Response.OK;

        } else if (response instanceof Integer) {
            responseCode = Response.fromInt((Integer)response);

        } else if (response instanceof Long) {
            responseCode = Response.fromInt(((Long) response).intValue());

        } else {
            DpsLog.e(DpsLogCategory.PURCHASING, "Unexpected type for %s response code: %s", source, response.getClass().getName());
            throw new RuntimeException("Unexpected type for " + source + " response code: " + response.getClass().getName());
        }

        return responseCode;
    }
}
