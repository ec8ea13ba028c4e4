package jp.co.sylalio.bepal.android.purchasing;

import android.content.Intent;

import java.util.List;

/**
 * Purchasing API independent of marketplace. Its methods block and can throw InterruptedException,
 * so callers run them off the main thread.
 */
public abstract class PurchasingService {

    public static class PurchaseResponse {

        public Receipt receipt = null;
        public Response response = null;
    }

    // response codes taken from the Google in-app billing api
    public enum Response {

        /**
         * The numbers must match the Google billing codes.
         */
        OK(0),
        USER_CANCELLED(1),
        SERVICE_UNAVAILABLE(2),
        BILLING_UNAVAILABLE(3),
        ITEM_UNAVAILABLE(4),
        DEVELOPER_ERROR(5),
        ERROR(6),
        ITEM_ALREADY_OWNED(7),
        ITEM_NOT_OWNED(8);

        private final int _response;

        private Response(int response) {
            _response = response;
        }

        public int toInt() {
            return _response;
        }

        /**
         * Throws IllegalArgumentException for any value without a constant.
         */
        public static Response fromInt(int value) {

            for (Response s : Response.values()) {
                if (s.toInt() == value) {
                    return s;
                }
            }

            throw new IllegalArgumentException("Unknown response");
        }
    }

    public abstract List<Product> getProducts(List<String> productIds) throws InterruptedException;

    public abstract PurchaseResponse purchase(PurchasingActivity activity, String productId, String developerPayload) throws InterruptedException;

    // Override this to handle activity results involved with the purchase process.  Base does nothing.
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // do nothing.  implement in subclass if needed.
        return true;
    }

    public abstract List<Receipt> getReceipts() throws InterruptedException;
}
