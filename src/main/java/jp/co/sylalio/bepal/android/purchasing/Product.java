/*
 * Holds one store product built either from an Amazon Item or from a Google SKU-details JSON
 * string. Type maps SINGLE and SUBSCRIPTION to Google's "inapp" and "subs" strings. toString
 * returns the original JSON for Google products, and builds and caches an equivalent JSON object
 * for Amazon ones.
 */
package jp.co.sylalio.bepal.android.purchasing;

import com.amazon.inapp.purchasing.Item;

import jp.co.sylalio.bepal.android.debug.log.DpsLog;
import jp.co.sylalio.bepal.android.debug.log.DpsLogCategory;

import org.json.JSONException;
import org.json.JSONObject;

public class Product {

    public enum Type {
        SINGLE ("inapp"),
        SUBSCRIPTION ("subs");

        private String _type;

        private Type(String type) {
            _type = type;
        }

        @Override
        public String toString() {
            return _type;
        }

        /**
         * Matching is exact and case-sensitive against "inapp" and "subs". A null or any other
         * text throws IllegalArgumentException.
         */
        public static Type fromString(CharSequence s) {

            if (s != null) {
                for (Type t : values()) {
                    if (t.toString().contentEquals(s)) {
                        return t;
                    }
                }
            }
            throw new IllegalArgumentException("Unknown product type");
        }
    }


    public final String id;
    public final String title;
    public final String description;
    public final Type type;

    // The formatted price for the product, including its currency sign.
    public final String price;

    // Price in micro-units, where 1,000,000 micro-units equal one unit of the currency.
    public final String priceAmountMicros;

    // ISO 4217 currency code for price.
    public final String priceCurrencyCode;

    /**
     * Holds the raw Google JSON. For Amazon products it is null until toString fills it.
     */
    private String _json;

    // construct from Amazon product data
    public Product(Item item) throws IllegalArgumentException {

        id = item.getSku();
        price = item.getPrice();
        // Amazon items carry no micros price or currency code, so these stay null.
        priceAmountMicros = null;
        priceCurrencyCode = null;
        title = item.getTitle();
        description = item.getDescription();

        // ENTITLED maps to SINGLE and SUBSCRIPTION to SUBSCRIPTION. Any other Amazon item type
        // throws.
        if (item.getItemType() == Item.ItemType.ENTITLED) {
            type = Type.SINGLE;

        } else if (item.getItemType() == Item.ItemType.SUBSCRIPTION) {
            type = Type.SUBSCRIPTION;

        } else {
            throw new IllegalArgumentException("We don't support such item type: " + item.getItemType());
        }
    }

    // construct from Google json
    public Product(String json) throws JSONException {

        _json = json;
        JSONObject details = new JSONObject(_json);

        // optString returns an empty string for missing keys, so no field here is null. A missing
        // "type" becomes an empty string, and fromString then throws IllegalArgumentException
        // rather than JSONException.
        id = details.optString("productId");
        type = Type.fromString(details.optString("type"));
        price = details.optString("price");
        priceAmountMicros = details.optString("price_amount_micros");
        priceCurrencyCode = details.optString("price_currency_code");
        title = details.optString("title");
        description = details.optString("description");
    }

    @Override
    public String toString() {

        if (_json == null) {

            JSONObject details = new JSONObject();
            try {
                String[] keys = new String[] {"productId", "type", "price", "title", "description", "price_amount_micros", "price_currency_code"};
                String[] values = new String[] {id, type.toString(), price, title, description, priceAmountMicros, priceCurrencyCode};

                for (int i = 0; i < keys.length; ++i) {
                    // putOpt skips null values. For an Amazon product, price_amount_micros and
                    // price_currency_code are therefore left out of the JSON.
                    details.putOpt(keys[i], values[i]);
                }
                _json = details.toString();
            } catch (JSONException e) {
                // On failure _json stays null, this call returns null, and the next call tries
                // again.
                DpsLog.e(DpsLogCategory.PURCHASING, e, "unable to encode json");
            }
        }

        return _json;
    }
}
