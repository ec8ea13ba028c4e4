/*
 * Turns the Amazon in-app purchasing callbacks into blocking calls. Each public method sends a
 * request through AmazonPurchasingManager, stores the request id and waits on a lock kept for that
 * operation. The registered observer passes each response to its handler, which compares the
 * response id with the stored one, fills the shared result field and notifies the waiting thread.
 * getProducts and getReceipts wait at most 5 seconds and return whatever has been collected by
 * then. purchase waits until a response arrives and allows only one purchase at a time.
 */
package jp.co.sylalio.bepal.android.purchasing;

import android.content.Context;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.ItemDataResponse.ItemDataRequestStatus;
import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchaseResponse.PurchaseRequestStatus;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import jp.co.sylalio.bepal.android.MainApplication;
import jp.co.sylalio.bepal.android.debug.log.DpsLog;
import jp.co.sylalio.bepal.android.debug.log.DpsLogCategory;

public class AmazonPurchasingService extends PurchasingService {

	private AmazonPurchasingManager _purchasingManager;
	/**
	 * Registered with the purchasing manager in the constructor; it forwards all three callbacks
	 * to the handlers below.
	 */
	private PurchasingObserver _purchasingObserver = null;

	// variables for getProducts method
	private Object _getProductsLock = new Object();
	/**
	 * Filled by handleItemDataResponse across every chunk of one getProducts call. Each field
	 * group below is guarded by its own lock.
	 */
	private List<Product> _productList = null;
	/**
	 * Id of the latest item-data request; responses carrying any other id are dropped.
	 */
	private String _getProductsRequestId;

	// variables for purchase method
	private Object _purchaseLock = new Object();
	private PurchaseResponse _purchaseResponse = null;
	private String _purchaseRequestId;
	/**
	 * True while a purchase call is waiting, so a second purchase started at the same time fails
	 * instead of overwriting the request id.
	 */
	private AtomicBoolean _purchasing = new AtomicBoolean(false);

	// variables for getReceipts method
	private Object _getReceiptsLock = new Object();
	/**
	 * Set to null when a receipts request fails, so getReceipts then returns null.
	 */
	private List<Receipt> _receiptList = null;
	private String _getReceiptsRequestId;

	public AmazonPurchasingService(AmazonPurchasingManager purchasingManager) {
		_purchasingObserver = new PurchasingObserver(MainApplication.getAppContext());
		_purchasingManager = purchasingManager;
		// The observer is registered before any request is sent.
		_purchasingManager.registerObserver(_purchasingObserver);
	}

	@Override
	public List<Product> getProducts(List<String> productIds) throws InterruptedException {
		// in case the list contain too many items, we need to break the list into
		// smaller chunks
		int maxSkus = AmazonPurchasingManager.ITEM_DATA_REQUEST_MAX_SKUS;
		// Ceiling division: 250 ids with a limit of 100 give 2 full chunks plus 1 for the
		// remaining 50. That makes 3 requests, covering [0,100), [100,200) and [200,250). An empty
		// list gives 0 chunks and an empty result.
		int fullChunks = productIds.size() / maxSkus;
		int requiredChunks = fullChunks + (productIds.size() % maxSkus > 0 ? 1 : 0);

		synchronized (_getProductsLock) {
			// A fresh list for each call, so results from earlier calls are not mixed in.
			_productList = new ArrayList<Product>();
			for (int i = 0; i < requiredChunks; i++) {
				int start = i * maxSkus;
				int end = Math.min(start + maxSkus, productIds.size());
				ArrayList<String> skuChunk = new ArrayList<String>(productIds.subList(start, end));

				// Call Amazon API to get product list
				Set<String> idSet = new HashSet<String>(skuChunk);
				// Overwriting the id makes a late response to an earlier chunk be ignored. The
				// wait that follows releases the lock so the callback can add items. After 5
				// seconds without a response, the next chunk is sent anyway.
				_getProductsRequestId = _purchasingManager.initiateItemDataRequest(idSet);

				// wait until we get result
				_getProductsLock.wait(5000);
			}
		}

		return _productList;
	}

	private void handleItemDataResponse(ItemDataResponse response) {
		Map<String, Item> catalog = new HashMap<String, Item>();
		if (response.getRequestId().equals(_getProductsRequestId)) {
			ItemDataRequestStatus status = response.getItemDataRequestStatus();
			// FAILED leaves the catalog empty, but the waiter is still notified and does not sit
			// out the full timeout.
			if (status == ItemDataRequestStatus.FAILED) {
				DpsLog.e(DpsLogCategory.PURCHASING, "failed to get product list");
			} else {
				// Unavailable SKUs are only logged; the available items are still returned.
				catalog = response.getItemData();
				if (status == ItemDataRequestStatus.SUCCESSFUL_WITH_UNAVAILABLE_SKUS) {
					DpsLog.d(DpsLogCategory.PURCHASING, "Unavailable SKUs: %s", response.getUnavailableSkus());
				}
			}

			// send product list object back to original thread
			synchronized (_getProductsLock) {
				for (String key : catalog.keySet()) {
					Item i = catalog.get(key);
					DpsLog.d(
							DpsLogCategory.PURCHASING,
							"Item [sku: %s, type: %s, title: %s, price: %s]",
							i.getSku(), i.getItemType(), i.getTitle(), i.getPrice());

					// An item the Product constructor rejects is logged and skipped, and the rest
					// of the chunk is kept.
					try {
						Product product = new Product(i);
						_productList.add(product);
					} catch (IllegalArgumentException e) {
						DpsLog.e(DpsLogCategory.PURCHASING, e);
					}
				}
				_getProductsLock.notifyAll();
			}
		} else {
			DpsLog.e(DpsLogCategory.PURCHASING, "requestId not match");
		}
	}

	/**
	 * a subclass of BasePurchasingObserver to get purchase result
	 */
	private class PurchasingObserver extends BasePurchasingObserver {

		public PurchasingObserver(Context context) {
			super(context);
		}

		@Override
		public void onItemDataResponse(ItemDataResponse itemDataResponse) {
			DpsLog.d(DpsLogCategory.PURCHASING, "onItemDataResponse");
			handleItemDataResponse(itemDataResponse);
		}

		@Override
		public void onPurchaseResponse(com.amazon.inapp.purchasing.PurchaseResponse purchaseResponse) {
			DpsLog.d(DpsLogCategory.PURCHASING, "onPurchaseResponse");
			handlePurchaseResponse(purchaseResponse);
		}

		@Override
		public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse purchaseUpdatesResponse) {
			DpsLog.d(DpsLogCategory.PURCHASING, "onPurchaseUpdatesResponse");
			handlePurchaseUpdatesResponse(purchaseUpdatesResponse);
		}
	}

	@Override
	public PurchaseResponse purchase(PurchasingActivity activity, String productId, String productType)
			throws InterruptedException {
		if (productId == null || productId.length() == 0) {
			throw new IllegalArgumentException("productId must not be null or empty");
		}

		// Only one caller can switch the flag from false to true; any other caller gets
		// IllegalStateException.
		if (!_purchasing.compareAndSet(false, true)) {
			throw new IllegalStateException("Can't start purchase because another purchase is in progress");
		}

		try {
			synchronized (_purchaseLock) {
				_purchaseRequestId = _purchasingManager.initiatePurchaseRequest(productId);
				// Waits with no timeout until handlePurchaseResponse notifies; wait releases the
				// lock so the handler can enter.
				_purchaseLock.wait();
			}
		} finally {
			// Also after an interrupted wait, so later purchases are not blocked.
			_purchasing.set(false);
		}
		return _purchaseResponse;
	}

	void handlePurchaseResponse(com.amazon.inapp.purchasing.PurchaseResponse response) {
		boolean success = true;

		synchronized (_purchaseLock) {
			// A new response is built even when the id does not match, and the waiter is notified
			// in every case, so a mismatch returns ERROR to the purchase.
			_purchaseResponse = new PurchaseResponse();
			if (response.getRequestId().equals(_purchaseRequestId)) {
				PurchaseRequestStatus status = response.getPurchaseRequestStatus();
				DpsLog.d(DpsLogCategory.PURCHASING, "handlePurchaseResponse, status: %s", status.toString());

				if (status == PurchaseRequestStatus.SUCCESSFUL) {
					_purchaseResponse.response = Response.OK;
				} else if (status == PurchaseRequestStatus.FAILED) {
					_purchaseResponse.response = PurchasingService.Response.ERROR;
					success = false;
				} else if (status == PurchaseRequestStatus.INVALID_SKU) {
					_purchaseResponse.response = Response.ITEM_UNAVAILABLE;
					success = false;
				} else {
					// ALREADY_ENTITLED maps to ITEM_ALREADY_OWNED. Any other status keeps the
					// response field as the new PurchaseResponse set it, and no receipt is
					// attached.
					if (status == PurchaseRequestStatus.ALREADY_ENTITLED) {
						_purchaseResponse.response = Response.ITEM_ALREADY_OWNED;
					}
					success = false;
				}

				if (success) {
					// If the Receipt constructor rejects the Amazon receipt, the result becomes
					// ERROR even though the status was SUCCESSFUL.
					try {
						com.amazon.inapp.purchasing.Receipt amazonReceipt = response.getReceipt();
						_purchaseResponse.receipt = new Receipt(amazonReceipt, response.getUserId());

						DpsLog.d(DpsLogCategory.PURCHASING, "Purchase Receipt [sku: %s, type: %s, startDate: %s, endDate: %s, userId: %s]",
								amazonReceipt.getSku(), amazonReceipt.getItemType(),
								amazonReceipt.getSubscriptionPeriod() != null ? amazonReceipt.getSubscriptionPeriod().getStartDate() : null,
								amazonReceipt.getSubscriptionPeriod() != null ? amazonReceipt.getSubscriptionPeriod().getEndDate() : null,
								response.getUserId());
					} catch (IllegalArgumentException e) {
						DpsLog.e(DpsLogCategory.PURCHASING, e);
						_purchaseResponse.response = Response.ERROR;
					}
				}
			} else {
				DpsLog.e(DpsLogCategory.PURCHASING, "purchase request id not match");
				_purchaseResponse.response = Response.ERROR;
			}

			_purchaseLock.notifyAll();
		}
	}

	@Override
	public List<Receipt> getReceipts() throws InterruptedException {
		synchronized (_getReceiptsLock) {
			_receiptList = new ArrayList<Receipt>();
			// Starts from Offset.BEGINNING so every receipt is requested, one page at a time,
			// through handlePurchaseUpdatesResponse.
			_getReceiptsRequestId = _purchasingManager.initiatePurchaseUpdatesRequest(Offset.BEGINNING);
			// One wait of at most 5 seconds covers all pages; on timeout, the receipts gathered so
			// far are returned.
			_getReceiptsLock.wait(5000);
		}

		return _receiptList;
	}

	void handlePurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
		synchronized (_getReceiptsLock) {
			// Each follow-up page gets a new id, and this check accepts it because the id was
			// stored when that page was requested.
			if (response.getRequestId().equals(_getReceiptsRequestId)) {
				PurchaseUpdatesRequestStatus status = response.getPurchaseUpdatesRequestStatus();
				if (status == PurchaseUpdatesRequestStatus.SUCCESSFUL) {
					if (response.getReceipts() != null) {
						DpsLog.d(DpsLogCategory.PURCHASING, "Got receipts:");
						Set<com.amazon.inapp.purchasing.Receipt> receipts = response.getReceipts();
						for (com.amazon.inapp.purchasing.Receipt amazonReceipt : receipts) {
							try {
								Receipt receipt = new Receipt(amazonReceipt, response.getUserId());
								_receiptList.add(receipt);

								DpsLog.d(DpsLogCategory.PURCHASING, "Receipt [sku: %s, type: %s, startDate: %s, endDate: %s, userId: %s]",
										amazonReceipt.getSku(), amazonReceipt.getItemType(), amazonReceipt.getSubscriptionPeriod() != null ? amazonReceipt.getSubscriptionPeriod().getStartDate() : null,
										amazonReceipt.getSubscriptionPeriod() != null ? amazonReceipt.getSubscriptionPeriod().getEndDate() : null, response.getUserId());
							} catch (IllegalArgumentException e) {
								DpsLog.e(DpsLogCategory.PURCHASING, e);
							}
						}
					}

					// is there more data to get?
					if (response.isMore()) {
						// While more pages remain, the caller is left waiting; the next page's
						// request id is kept so its response is matched.
						_getReceiptsRequestId = _purchasingManager.initiatePurchaseUpdatesRequest(response.getOffset());
					} else {
						// notify the original thread
						_getReceiptsLock.notifyAll();
					}
				} else {
					// A page that is not SUCCESSFUL discards the receipts already gathered, so
					// getReceipts returns null.
					_receiptList = null;
					_getReceiptsLock.notifyAll();
				}
			} else {
				// A response with a stale id does not wake the waiting caller.
				DpsLog.e(DpsLogCategory.PURCHASING, "request id not matched");
			}
		}
	}

}
