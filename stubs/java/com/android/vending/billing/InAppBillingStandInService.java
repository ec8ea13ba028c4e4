/*
 * Stand-in for the Google Play Store's in-app billing service (bound with the action
 * com.android.vending.billing.InAppBillingService.BIND in the package com.android.vending).
 * It answers UNPAID: getSkuDetails lists the products and prices of the classpath file
 * store/products.json (stubs/resources), getBuyIntent answers BILLING_UNAVAILABLE (3), and
 * getPurchases answers an empty list. Only code among the tests may make it answer paid, through
 * setPaidStore; the tests' paid store signs its purchase data with stubs/data/store/private-key.txt
 * (SHA1withRSA, as Play signs), which the stub entitlement server verifies before it registers a receipt.
 *
 * Under Robolectric, bindService does not reach a Service of another package by itself; the
 * set-up registers this service's binder for the billing intent:
 *   Intent bind = new Intent(BIND_ACTION).setPackage(PLAY_PACKAGE);
 *   shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
 *       new ComponentName(PLAY_PACKAGE, InAppBillingStandInService.class.getName()),
 *       Robolectric.setupService(InAppBillingStandInService.class).onBind(bind));
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.google.common.io.ByteStreams;

public class InAppBillingStandInService extends Service {

    public static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    public static final String PLAY_PACKAGE = "com.android.vending";

    /** Action of the buy intent of a paid answer; its extras are the result a buy screen returns. */
    public static final String BUY_ACTION = "com.android.vending.billing.PURCHASE";

    /** Classpath file with the store's products: a JSON array of Play product details, read by the Amazon stand-in too. */
    public static final String PRODUCTS_FILE = "store/products.json";

    private static final String TAG = "BillingStandIn";

    private static final int RESULT_OK = 0;
    private static final int RESULT_BILLING_UNAVAILABLE = 3;

    /**
     * Paid answers, for code among the tests only. Each purchase is {INAPP_PURCHASE_DATA,
     * INAPP_DATA_SIGNATURE}.
     */
    public interface PaidStore {
        /** The signed purchase of sku, or null when it is not bought. */
        String[] buy(String sku, String type, String developerPayload);

        /** The signed purchases owned of the type. */
        List<String[]> owned(String type);
    }

    private static volatile PaidStore _paidStore = null;

    /** The test hook: null (the default) answers unpaid. */
    public static void setPaidStore(PaidStore paidStore) {
        _paidStore = paidStore;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new BillingBinder(this);
    }

    private static class BillingBinder extends IInAppBillingService.Stub {

        private final Context _context;

        BillingBinder(Context context) {
            _context = context;
        }

        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            return apiVersion == 3 ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
        }

        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
            List<String> skus = skusBundle.getStringArrayList("ITEM_ID_LIST");
            ArrayList<String> details = new ArrayList<String>();
            for (JSONObject product : readProducts()) {
                if (type.equals(product.optString("type")) && skus != null && skus.contains(product.optString("productId"))) {
                    details.add(product.toString());
                }
            }

            Bundle response = new Bundle();
            response.putInt("RESPONSE_CODE", RESULT_OK);
            response.putStringArrayList("DETAILS_LIST", details);
            return response;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            PaidStore paidStore = _paidStore;
            String[] purchase = (paidStore != null) ? paidStore.buy(sku, type, developerPayload) : null;

            Bundle response = new Bundle();
            if (purchase == null) {
                response.putInt("RESPONSE_CODE", RESULT_BILLING_UNAVAILABLE);
                return response;
            }

            Intent buyIntent = new Intent(BUY_ACTION);
            buyIntent.putExtra("RESPONSE_CODE", RESULT_OK);
            buyIntent.putExtra("INAPP_PURCHASE_DATA", purchase[0]);
            buyIntent.putExtra("INAPP_DATA_SIGNATURE", purchase[1]);
            response.putInt("RESPONSE_CODE", RESULT_OK);
            response.putParcelable("BUY_INTENT",
                    PendingIntent.getActivity(_context, 0, buyIntent, PendingIntent.FLAG_UPDATE_CURRENT));
            return response;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            PaidStore paidStore = _paidStore;
            List<String[]> owned = (paidStore != null) ? paidStore.owned(type) : null;

            ArrayList<String> skus = new ArrayList<String>();
            ArrayList<String> data = new ArrayList<String>();
            ArrayList<String> signatures = new ArrayList<String>();
            if (owned != null) {
                for (String[] purchase : owned) {
                    try {
                        skus.add(new JSONObject(purchase[0]).optString("productId"));
                    } catch (JSONException e) {
                        skus.add("");
                    }
                    data.add(purchase[0]);
                    signatures.add(purchase[1]);
                }
            }

            Bundle response = new Bundle();
            response.putInt("RESPONSE_CODE", RESULT_OK);
            response.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
            response.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
            response.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
            return response;
        }
    }

    /**
     * The products of PRODUCTS_FILE; empty when the file is missing or unreadable.
     */
    public static List<JSONObject> readProducts() {
        List<JSONObject> products = new ArrayList<JSONObject>();
        try (InputStream in = InAppBillingStandInService.class.getClassLoader().getResourceAsStream(PRODUCTS_FILE)) {
            if (in == null) {
                Log.w(TAG, "No " + PRODUCTS_FILE + " on the classpath; the store lists nothing.");
                return products;
            }
            JSONArray array = new JSONArray(new String(ByteStreams.toByteArray(in), StandardCharsets.UTF_8));
            for (int i = 0; i < array.length(); i++) {
                products.add(array.getJSONObject(i));
            }
        } catch (IOException e) {
            Log.w(TAG, "Unable to read " + PRODUCTS_FILE, e);
        } catch (JSONException e) {
            Log.w(TAG, "Unable to parse " + PRODUCTS_FILE, e);
        }
        return products;
    }
}
