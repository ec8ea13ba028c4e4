package jp.co.sylalio.bepal.android.purchasing;

import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.PurchasingObserver;

import java.util.Set;

/**
 * Instance wrapper around the static PurchasingManager calls, so AmazonPurchasingService can take
 * it as a constructor argument.
 */
public class AmazonPurchasingManager {

	/**
	 * Largest SKU set sent in one item-data request; AmazonPurchasingService splits longer lists
	 * by this. It is not final, so it can change at run time.
	 */
	public static int ITEM_DATA_REQUEST_MAX_SKUS = 100;
	
	/**
	 * Registers the observer that receives the purchasing callbacks.
	 * 
	 * @param observer
	 *            The <code>PurchasingObserver</code> to register.
	 */
	public void registerObserver(PurchasingObserver observer) {
		PurchasingManager.registerObserver(observer);
	}

	/**
	 * Requests item data for the given SKUs. The result is delivered to
	 * <code>PurchasingObserver#onItemDataResponse</code>.
	 * 
	 * @param skus
	 *            The SKUs for which to retrieve <code>Item</code> data.
	 * @return the id of this request.
	 */
	public String initiateItemDataRequest(Set<String> skus) {
		return PurchasingManager.initiateItemDataRequest(skus);
	}

	/**
	 * Starts the purchase of a single item. The result is delivered to
	 * <code>PurchasingObserver#onPurchaseResponse</code>.
	 * 
	 * @param sku
	 *            The SKU representing the item to purchase.
	 * @return the id of this request.
	 */
	public String initiatePurchaseRequest(String sku) {
		return PurchasingManager.initiatePurchaseRequest(sku);
	}

	/**
	 * Requests the receipts of the user's purchases, starting at the given
	 * offset. The result is delivered to
	 * <code>PurchasingObserver#onPurchaseUpdatesResponse</code>.
	 * 
	 * @param offset
	 *            Provides a pointer to delineate which <code>Receipt</code>
	 *            objects to retrieve.
	 * @return the id of this request.
	 */
	public String initiatePurchaseUpdatesRequest(Offset offset) {
		return PurchasingManager.initiatePurchaseUpdatesRequest(offset);
	}

}
