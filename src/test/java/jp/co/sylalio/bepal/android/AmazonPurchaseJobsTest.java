package jp.co.sylalio.bepal.android;

import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;
import com.amazon.inapp.purchasing.SubscriptionPeriod;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;

/** The purchase jobs through the Amazon store (Marketplace setting Amazon). */
public class AmazonPurchaseJobsTest extends PurchaseJobsTestBase {

	@Override
	String store() {
		return "amazon";
	}

	@Override
	void chooseStore() throws Exception {
		setting("Marketplace", "Amazon");
	}

	/** Amazon's own purchase screen tells the user; the app only logs the failure. */
	@Override
	String unpaidMessage() {
		return null;
	}

	/** Receipts whose purchase token is the store's signed {sku, userId}. */
	@Override
	void payWith(final PrivateKey key, String... owned) throws Exception {
		final List<Receipt> bought = new ArrayList<Receipt>();
		PurchasingManager.PaidStore store = new PurchasingManager.PaidStore() {
			@Override
			public Receipt buy(String sku) {
				try {
					String data = Base64.getUrlEncoder().encodeToString(new JSONObject().put("sku", sku)
							.put("userId", PurchasingManager.USER_ID).toString().getBytes(StandardCharsets.UTF_8));
					boolean subscription = sku.equals(SUBSCRIPTION);
					Receipt receipt = new Receipt(sku, subscription ? Item.ItemType.SUBSCRIPTION : Item.ItemType.ENTITLED,
							data + "." + Base64.getUrlEncoder().encodeToString(sign(key, data)),
							subscription ? new SubscriptionPeriod(new Date(), null) : null);
					bought.add(receipt);
					return receipt;
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			}

			@Override
			public List<Receipt> owned() {
				return new ArrayList<Receipt>(bought);
			}
		};
		for (String sku : owned) {
			store.buy(sku);
		}
		PurchasingManager.setPaidStore(store);
	}

	/** The store answers the purchase request by itself. */
	@Override
	void confirmPurchase() {
	}
}
