/*
 * Wraps one in-app purchase receipt from any of three marketplaces (GOOGLE, AMAZON, SAMSUNG) in
 * one immutable object, with shared fields plus fields that only one marketplace fills. Each
 * constructor reads a different input: signed JSON with its signature, an Amazon SDK receipt, or
 * an Android Bundle. It sets every field it does not read to null or false, so the marketplace
 * field tells which fields hold data. toString turns the receipt back into the form each
 * marketplace's data came in.
 */
package jp.co.sylalio.bepal.android.purchasing;

import android.os.Bundle;
import android.util.Base64;

import com.amazon.inapp.purchasing.Item;

import java.io.UnsupportedEncodingException;
import java.util.Date;

import jp.co.sylalio.bepal.android.debug.log.DpsLog;
import jp.co.sylalio.bepal.android.debug.log.DpsLogCategory;
import jp.co.sylalio.bepal.android.library.model.Marketplace;

import org.json.JSONException;
import org.json.JSONObject;

public class Receipt {
    public final String userId;
    public final Product.Type type;
    public final Date subscriptionStartDate;
    public final Date subscriptionEndDate;
    public final Marketplace marketplace;
    public final String productId;
    /**
     * Holds the JSON purchaseToken for GOOGLE, the SDK purchase token for AMAZON, and the Bundle's
     * purchaseId for SAMSUNG.
     */
    public final String purchaseToken;

    public final String samsungDeviceId;
    public final boolean samsungIsTest;
    public final String samsungPublisherId;
    public final String samsungProductId;

    public final String googleOrderId;
    public final String googlePackageName;
    public final Date googlePurchaseTime;
    public final State googlePurchaseState;
    public final String googlePayload;
    
    /**
     * Kept verbatim together with googleSignature so toString can hand the exact signed bytes
     * back.
     */
    public final String googleOriginalJson;
    public final String googleSignature;

    /**
     * Builds a GOOGLE receipt from the signed purchase JSON and its signature string.
     */
    public Receipt(String signedData, String signature) throws JSONException {
        this.marketplace = Marketplace.GOOGLE;

        this.googleOriginalJson = signedData;
        this.googleSignature = signature;

        // Throws JSONException if signedData is not a JSON object, and no receipt is made.
        JSONObject JO = new JSONObject(googleOriginalJson);

        // optString gives "" rather than null for a missing key, so these fields are never null on
        // this path.
        this.productId = JO.optString("productId");
        this.purchaseToken = JO.optString("purchaseToken");
        this.googleOrderId = JO.optString("orderId");
        this.googlePackageName = JO.optString("packageName");
        // A missing purchaseTime gives optLong 0, which becomes the epoch instant and not null.
        this.googlePurchaseTime = new Date(JO.optLong("purchaseTime"));
        // A missing purchaseState reads as 0 and maps to PURCHASED. Any value other than 0, 1 or 2
        // makes fromInt throw IllegalArgumentException out of this constructor.
        this.googlePurchaseState = State.fromInt(JO.optInt("purchaseState"));
        this.googlePayload = JO.optString("developerPayload");

        this.userId = null;
        // Only a subscription's purchase data carries autoRenewing.
        this.type = JO.has("autoRenewing") ? Product.Type.SUBSCRIPTION : Product.Type.SINGLE;
        this.subscriptionStartDate = null;
        this.subscriptionEndDate = null;

        this.samsungDeviceId = null;
        this.samsungPublisherId = null;
        this.samsungProductId = null;
        this.samsungIsTest = false;
    }

    /**
     * Builds an AMAZON receipt. It rejects a null receipt with IllegalArgumentException, while
     * userId may be null.
     */
    public Receipt(com.amazon.inapp.purchasing.Receipt receipt, String userId) throws IllegalArgumentException {
        if (receipt == null) {
            throw new IllegalArgumentException("receipt should not be null");
        }
        this.marketplace = Marketplace.AMAZON;
        this.userId = userId;
        this.purchaseToken = receipt.getPurchaseToken();
        this.productId = receipt.getSku();
        // Only SUBSCRIPTION items read the subscription period. Every other item type becomes
        // SINGLE with no dates.
        if (receipt.getItemType() == Item.ItemType.SUBSCRIPTION) {
            this.type = Product.Type.SUBSCRIPTION;
            this.subscriptionStartDate = receipt.getSubscriptionPeriod().getStartDate();
            this.subscriptionEndDate = receipt.getSubscriptionPeriod().getEndDate();
        } else {
            this.type = Product.Type.SINGLE;
            this.subscriptionStartDate = null;
            this.subscriptionEndDate = null;
        }
        this.googleOrderId = null;
        this.googleSignature = null;
        this.googlePackageName = null;
        this.googlePurchaseTime = null;
        this.googlePurchaseState = null;
        this.googlePayload = null;
        this.googleOriginalJson = null;

        this.samsungDeviceId = null;
        this.samsungPublisherId = null;
        this.samsungProductId = null;
        this.samsungIsTest = false;
    }

    /**
     * Builds a SAMSUNG receipt from a Bundle whose keys match the ones toString writes back. A
     * null bundle throws IllegalArgumentException.
     */
    public Receipt(Bundle bundle) {
        if (bundle == null) {
            throw new IllegalArgumentException("receipt should not be null");
        }
        this.marketplace = Marketplace.SAMSUNG;

        this.productId = bundle.getString("adobeProductId");
        this.purchaseToken = bundle.getString("purchaseId");
        this.userId = bundle.getString("userId");

        this.samsungDeviceId = bundle.getString("deviceId");
        // Bundle.getBoolean gives false when isTest is absent.
        this.samsungIsTest = bundle.getBoolean("isTest");
        this.samsungPublisherId = bundle.getString("publisherId");
        this.samsungProductId = bundle.getString("samsungProductId");

        // getInt gives 0 for a missing orderType. Only the value 4 is read as SUBSCRIPTION and any
        // other value as SINGLE; toString writes 4 or 1 back.
        int orderType = bundle.getInt("orderType");
        if (orderType == 4) {
            this.type = Product.Type.SUBSCRIPTION;
        } else {
            this.type = Product.Type.SINGLE;
        }
        this.subscriptionStartDate = null;
        this.subscriptionEndDate = null;
        this.googleOrderId = null;
        this.googleSignature = null;
        this.googlePackageName = null;
        this.googlePurchaseTime = null;
        this.googlePurchaseState = null;
        this.googlePayload = null;
        this.googleOriginalJson = null;
    }

    /**
     * Serializes by marketplace. GOOGLE gives {signedData, signature}, AMAZON gives
     * {purchaseToken, userId}, and SAMSUNG gives a Base64 string of the JSON its constructor
     * reads.
     */
    public String toString() {
        JSONObject receiptObj = new JSONObject();
        try {
            if (this.marketplace == Marketplace.GOOGLE) {
                // org.json's put with a null value removes the key, so a null field is simply left
                // out of the output rather than written as null.
                receiptObj.put("signedData", googleOriginalJson);
                receiptObj.put("signature", googleSignature);
                return receiptObj.toString();
            } else if (this.marketplace == Marketplace.AMAZON) {
                receiptObj.put("purchaseToken", this.purchaseToken);
                receiptObj.put("userId", this.userId);
                return receiptObj.toString();
            } else if (this.marketplace == Marketplace.SAMSUNG) {
                receiptObj.put("adobeProductId", this.productId);
                receiptObj.put("purchaseId", this.purchaseToken);
                receiptObj.put("userId", this.userId);
                // A SINGLE receipt built from orderType 7 comes back out as 1, so the round trip
                // keeps the type but not the original number.
                receiptObj.put("orderType", this.type == Product.Type.SUBSCRIPTION ? 4 : 1);
                receiptObj.put("deviceId", this.samsungDeviceId);
                receiptObj.put("publisherId", this.samsungPublisherId);
                receiptObj.put("samsungProductId", this.samsungProductId);
                receiptObj.put("isTest", this.samsungIsTest);

                // Encodes the JSON text as UTF-8 bytes before Base64, so non-ASCII product ids
                // round-trip.
                return Base64.encodeToString(receiptObj.toString().getBytes("UTF-8"), Base64.DEFAULT);
            }
        } catch (JSONException e) {
            DpsLog.e(DpsLogCategory.ENTITLEMENT, "Unable to JSON encode Receipt", e);
        }catch (UnsupportedEncodingException e) {
            DpsLog.e(DpsLogCategory.ENTITLEMENT, "Unable to Base64 encode Receipt", e);
        }
        // Returned when encoding fails or when the marketplace matches none of the three branches.
        return "";
    }

    /**
     * The purchase states a GOOGLE receipt can carry, each tied to its integer code in the
     * purchase JSON.
     */
    public static enum State {
        PURCHASED(0), CANCELLED(1), REFUNDED(2);

        private final int _state;

        private State(int i) {
            _state = i;
        }

        public int toInt() {
            return _state;
        }

        /**
         * Scans the three values by code. For example, 2 gives REFUNDED, while 5 throws
         * IllegalArgumentException.
         */
        public static State fromInt(int i) {
            for (State state : State.values()) {
                if (state.toInt() == i) {
                    return state;
                }
            }
            throw new IllegalArgumentException("Unknown purchase state");
        }
    }
}
