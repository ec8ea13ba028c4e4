/*
 * Plugs Google Play into the shared purchase jobs: payWith installs a paid store in
 * InAppBillingStandInService that signs Play-style purchase data, and confirmPurchase plays the
 * buy screen's part by handing the purchase back to the activity.
 */
package jp.co.sylalio.bepal.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.android.vending.billing.InAppBillingStandInService;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

/** The purchase jobs through Google Play (the shipped Marketplace setting). */
public class GooglePlayPurchaseJobsTest extends PurchaseJobsTestBase {

	@Override
	String store() {
		return "android";
	}

	/**
	 * Empty, as no setting needs changing for this store.
	 */
	@Override
	void chooseStore() {
	}

	@Override
	String unpaidMessage() {
		return RuntimeEnvironment.getApplication().getString(R.string.purchase_billing_unavailable);
	}

	/** Play's signed purchase data; "subs" purchases carry autoRenewing, as Play's do. */
	@Override
	void payWith(final PrivateKey key, String... owned) throws Exception {
		// Shared by buy and owned, so both the pre-owned and the newly bought purchases are
		// reported.
		final List<String[]> bought = new ArrayList<String[]>();
		InAppBillingStandInService.PaidStore store = new InAppBillingStandInService.PaidStore() {
			@Override
			public String[] buy(String sku, String type, String developerPayload) {
				try {
					// A random orderId and purchaseToken make each purchase distinct;
					// purchaseState 0 and the app's developerPayload go back as given.
					JSONObject data = new JSONObject().put("orderId", UUID.randomUUID().toString())
							.put("packageName", RuntimeEnvironment.getApplication().getPackageName()).put("productId", sku)
							.put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
							.put("developerPayload", developerPayload).put("purchaseToken", UUID.randomUUID().toString());
					if (type.equals("subs")) {
						data.put("autoRenewing", true);
					}
					// Index 2 holds the type that owned filters on; the signature covers the exact
					// data string at index 0.
					String[] purchase = { data.toString(), Base64.getEncoder().encodeToString(sign(key, data.toString())), type };
					bought.add(purchase);
					return purchase;
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			}

			@Override
			public List<String[]> owned(String type) {
				List<String[]> owned = new ArrayList<String[]>();
				for (String[] purchase : bought) {
					if (purchase[2].equals(type)) {
						owned.add(purchase);
					}
				}
				return owned;
			}
		};
		for (String sku : owned) {
			// The owned SKUs are bought up front as inapp, with an empty payload, before the store
			// is installed.
			store.buy(sku, "inapp", "");
		}
		InAppBillingStandInService.setPaidStore(store);
	}

	/** Play's buy screen returns the purchase its intent carries. */
	@Override
	void confirmPurchase() throws Exception {
		ShadowActivity shadow = shadowOf(activity);
		// The app asks for Play's buy intent through an IntentSender; the test waits up to ten
		// seconds for that request.
		waitFor("Play's buy screen", 10000, () -> shadow.getLastIntentSenderRequest() != null);
		ShadowActivity.IntentSenderRequest request = shadow.getLastIntentSenderRequest();
		request.send();
		// Sending the request starts the buy screen; its extras go back as the RESULT_OK data
		// under the app's own request code.
		Intent buyScreen = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		shadow.callOnActivityResult(request.requestCode, Activity.RESULT_OK, new Intent().putExtras(buyScreen.getExtras()));
	}
}
