package jp.co.sylalio.bepal.android.library.operation;

import android.app.Activity;
import android.app.AlertDialog;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import java.net.HttpURLConnection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import jp.co.sylalio.bepal.android.LibraryActivity;
import jp.co.sylalio.bepal.android.MainApplication;
import jp.co.sylalio.bepal.android.R;
import jp.co.sylalio.bepal.android.ViewerException;
import jp.co.sylalio.bepal.android.ViewerExceptionCode;
import jp.co.sylalio.bepal.android.configuration.SettingsService;
import jp.co.sylalio.bepal.android.debug.log.DpsLog;
import jp.co.sylalio.bepal.android.debug.log.DpsLogCategory;
import jp.co.sylalio.bepal.android.distribution.DistributionService;
import jp.co.sylalio.bepal.android.entitlement.Entitlement;
import jp.co.sylalio.bepal.android.entitlement.EntitlementService;
import jp.co.sylalio.bepal.android.library.model.LibraryModel;
import jp.co.sylalio.bepal.android.library.operation.exceptions.DistributionException;
import jp.co.sylalio.bepal.android.model.Folio;
import jp.co.sylalio.bepal.android.model.FolioFactory;
import jp.co.sylalio.bepal.android.model.Subscription;
import jp.co.sylalio.bepal.android.model.vo.FolioDescriptor;
import jp.co.sylalio.bepal.android.persistence.PersistenceManager;
import jp.co.sylalio.bepal.android.purchasing.Product;
import jp.co.sylalio.bepal.android.purchasing.PurchasingServiceFactory;
import jp.co.sylalio.bepal.android.purchasing.Receipt;
import jp.co.sylalio.bepal.android.utils.HttpUtils;
import jp.co.sylalio.bepal.android.utils.RenditionUtils;

/**
 * Operation to retrieve the latest FolioDescriptor from the distribution service.
 * <p> 
 * Creates or updates the matching folio in the LibraryModel; the folio is available through {@link #getFolio()}.
 */
public class GetFolioInfo extends Operation<Void>
{
	
	@Inject
	PersistenceManager _persistenceManager;
	
	@Inject
	PurchasingServiceFactory _purchasingServiceFactory;
	
	@Inject
	EntitlementService _entitlementService;
	
	@Inject
	RenditionUtils _renditionUtils;
	
	@Inject
	DistributionService _distributionService;
	
	@Inject
	FolioFactory _folioFactory;
	
	@Inject
	SettingsService _settingsService;

	/**
	 * Product id of the folio to retrieve
	 */
	private final String _productId;

	private LibraryModel _libraryModel;

	protected Folio _existingFolio = null;

	/**
	 * Constructor
	 * @param libraryModel LibraryModel
	 * @param productId  product id
	 */
	public GetFolioInfo(final LibraryModel libraryModel, 
			final String productId)
	{
		super(true);

		_libraryModel = libraryModel;
		_isCancelable = true;
		_productId = productId;
	}
	
	@Override
	public void postConstruct() 
	{
		super.postConstruct();
		// Operations on the library model are owned by it, and _key is passed to every model
		// change below.
		setOwner(_libraryModel);
	}

	public Folio getFolio()
	{
		return _existingFolio;
	}

	/**
	 * Reads the local folio, validates the distribution response and reconciles store receipts and
	 * entitlements. It then creates, updates or replaces the folio in the library model.
	 */
	@Override
	public void doWork() throws Throwable
	{
		// Looked up only on the first run, so a rerun of this operation reuses the folio found or
		// created before. If the query fails, the folio stays null and is handled as new.
		if(_existingFolio==null) {
			try {
				final List<Folio> resultSet = Folio.getDao().queryForEq("productId", _productId); //$NON-NLS-1$
				if (resultSet != null && resultSet.size() > 0) {
					_existingFolio = resultSet.get(0);
				} else {
					_existingFolio = null;
				}
			}
			catch (SQLException e){
				DpsLog.e(DpsLogCategory.DATABASE, e, "Failure reading from Folio table"); //$NON-NLS-1$
			}
		}

		// Ask the distribution service for the folio information
		DistributionService.GetFoliosResponse response = _distributionService.getFolio(_productId);

		try {
			// Check the response for any errors
			checkResponse(response);
		} catch (DistributionException e) {
			// The alert is only informational. Rethrowing keeps the failure visible to the caller,
			// so no later step runs on a bad response.
			handleException(e, response);

			throw e;
		}

		DpsLog.d(DpsLogCategory.LIBRARY_UPDATE, "[After 1] GetfolioInfo: checkForInterruption()"); //$NON-NLS-1$
		checkForInterruption();

		// Build a list of folio descriptors from the response and filter out the descriptor to only include folios
		FolioDescriptor folioDescriptor = null;
		boolean shouldPersist = false;
		
		// A 304 passes checkResponse but fails this test, so no descriptor is built, and the null
		// descriptor later raises IllegalArgumentException.
		if (response != null && response.descriptors != null && HttpUtils.isHttpSuccessful(response.responseCode)) {
			List<FolioDescriptor> descList = response.descriptors;
			if (descList.size() > 0) {
				folioDescriptor = _renditionUtils.filterFolioByRenditions(descList).get(0);
			}
			
			// descriptor == null indicates Folio is not part of the device renditions anymore
			// if Folio already exists in library, remove it
			if (folioDescriptor == null && _existingFolio != null) {
				// The folio is taken out of the model before its row is deleted, and the run
				// returns early. Nothing is added or persisted afterwards.
				_libraryModel.removeFolios(_key, Lists.newArrayList(_existingFolio));
				_existingFolio.unpersist();
				return;
			}
		}

         DpsLog.d(DpsLogCategory.LIBRARY_UPDATE, "[After 1A] GetfolioInfo: checkForInterruption()"); //$NON-NLS-1$
         checkForInterruption();

		if (folioDescriptor != null && !Strings.isNullOrEmpty(folioDescriptor.productId)) {
			
			// Clearing the price means the stored price of a folio that was paid for does not
			// outlive its change to free.
			if ((_existingFolio != null) && !_existingFolio.isFree() && folioDescriptor.isFree) {
				// Handle the situation where a purchased folio (previously paid for), has now become free.
				folioDescriptor.price = "";
			}


			// Correlate this product to a purchase in the device store (if present), and associate it with a specific subscriber (device authorization),
			// then access the entitlement server to get a receipt entitlement
			Map<Subscription.SubscriptionHashKey, Subscription> currentSubs = _libraryModel.getSubscriptions().clone();
			List<Receipt> receipts = null;
			// Get all receipts from the store
			try {

				// With no purchasing service, or when getReceipts is interrupted, receipts stays
				// null. The whole subscription step is then skipped, and no subscription is
				// removed.
				if(_purchasingServiceFactory.getPurchasingService() != null) {
					receipts = _purchasingServiceFactory.getPurchasingService().getReceipts();
				}

			} catch (InterruptedException e) {
				DpsLog.e(DpsLogCategory.LIBRARY_UPDATE, e, "Got an interrupted exception while attempting to retrieve receipts from purchasing store."); //$NON-NLS-1$
			}
			
			if (receipts != null) {
				
				boolean subUpdated = false;
				
				// Check for any receipts that are not present on the subscriptions yet.
				// For each type in the receipt, follow a different behavior.
				for (Receipt receipt : receipts) {
					
					if (receipt.type == Product.Type.SINGLE) {
						
						// If a receipt is found for a folio that has not yet been downloaded/purchased, pass it to the entitlement service for registration
						// (This is for example the case when BEPAL was deleted and redownloaded, but account has the folio in the receipts still)
						 if (receipt.productId.equals(folioDescriptor.productId)) {

							 String entitlementType = _existingFolio != null ? _existingFolio.getEntitlementType() : null;

							 // A receipt is registered only when there is no entitlement yet, or
							 // when an earlier registration left the folio "UNSYNCED". That lets a
							 // later run try again.
							 if (Strings.isNullOrEmpty(entitlementType) || entitlementType.equals("UNSYNCED")) {

								try {
									_entitlementService.registerReceipt(folioDescriptor.id, receipt);

									// If successful, set the descriptor manually as having received an entitlement from a receipt
									folioDescriptor.entitlementType = "receipt";
								} catch (Exception e) {
									// If the exception somehow says that the receipt has been invalidated
									if (e instanceof ViewerException && (((ViewerException)e).getErrorCode() == ViewerExceptionCode.INVALID_PURCHASE || 
											((ViewerException)e).getErrorCode() == ViewerExceptionCode.PUBLICATION_CONFIGURATION ||
											((ViewerException)e).getErrorCode() == ViewerExceptionCode.NOT_FOUND )) {
										DpsLog.e(DpsLogCategory.LIBRARY_UPDATE, e, "Receipt validation for %s failed. Folio not marked entitled.", folioDescriptor.productId); //$NON-NLS-1$
									}
									else {
										// Otherwise, mark unsynced.
										folioDescriptor.entitlementType = "UNSYNCED";
										DpsLog.e(DpsLogCategory.LIBRARY_UPDATE, e, "Receipt validation for %s failed. Folio marked as unsynced.", folioDescriptor.productId); //$NON-NLS-1$
									}
								}
							}
						}
					
					} else if (receipt.type == Product.Type.SUBSCRIPTION) {
						
						Subscription subscription = _folioFactory.createSubscription(receipt);
						
						// Subscriptions are matched by hash key. A receipt whose key is unknown is
						// registered before it is added, and is not added if registration throws.
						if (!_libraryModel.getSubscriptions().containsKey(subscription.getHashKey())) {
							// New subscription
							// (validate, set entitlement, and create)
							try {
								_entitlementService.registerSubscriptionReceipt(receipt);
								_libraryModel.addSubscriptions(_key, Arrays.asList(subscription));
								subUpdated = true;
							} catch (Exception e) {
								DpsLog.e(DpsLogCategory.LIBRARY_UPDATE, e, "Receipt validation for subscription %s failed. Not added to subscription list", receipt.productId); //$NON-NLS-1$
							}
						} else {
							// Update existing subscription
							boolean updated = _libraryModel.getSubscriptions().get(subscription.getHashKey()).updateWith(_key, receipt);
							
							if (updated) {
								subUpdated = true;
							}
						}
						
						// Since this subscription still exists as a receipt, remove this from the compare to list (for deletion)
						currentSubs.remove(subscription.getHashKey());
					}
				}
				
				// Subscriptions remaining in the currentSubs list means there are receipts missing in the store
				// Remove the subscription from the list.
				if (currentSubs.size() > 0) {
					
					// The values are copied first, so the list handed to the model and the list
					// unpersisted are the same fixed set.
					ArrayList<Subscription> missingSubs = new ArrayList<Subscription>(currentSubs.values());
					
					_libraryModel.removeSubscriptions(_key, missingSubs);
					
					for (Subscription sub : missingSubs) {
						sub.unpersist();
					}
				}
				
				DpsLog.d(DpsLogCategory.LIBRARY_UPDATE, "[After 2] GetFolioInfo: checkForInterruption()"); //$NON-NLS-1$
				checkForInterruption();
			}

			// If the folio is already entitled, get entitlement then purchase data and use it to update the library
			List<Entitlement> entitlements = _entitlementService.getEntitlements(Arrays.asList(folioDescriptor.productId));

			//update folio descriptor with entitlement type
			if (entitlements != null) {
				Entitlement entitlement = null;
				// A null list keeps the entitlement type set from the receipt. An empty list
				// clears it to "", which overwrites a "receipt" or "UNSYNCED" value set above.
				if(entitlements.size() > 0) {
					entitlement = entitlements.get(0);
				}
				if(entitlement != null) {
					// Null fields become "", so later checks only need to test for empty.
					folioDescriptor.entitlementType = Strings.nullToEmpty(entitlement.type);
					folioDescriptor.subscriberId = Strings.nullToEmpty(entitlement.subscriberId);
					folioDescriptor.subscriberType = Strings.nullToEmpty(entitlement.subscriberType);
				}
				else {
					folioDescriptor.entitlementType = "";
				}
			}

			DpsLog.d(DpsLogCategory.LIBRARY_UPDATE, "[After 3] GetFolioInfo: checkForInterruption()"); //$NON-NLS-1$
			checkForInterruption();

			List<Product> productInfo= getProductInfo(_productId);

			DpsLog.d(DpsLogCategory.LIBRARY_UPDATE, "[After 4] GetFolioInfo: checkForInterruption()"); //$NON-NLS-1$
			checkForInterruption();

			if (productInfo != null) {
				// More than one product leaves the price and description as they are. No product
				// clears the price to "".
				if(productInfo.size() > 1){
					DpsLog.e(DpsLogCategory.LIBRARY_UPDATE, "More then one productInfo returned for a single productId"); //$NON-NLS-1$
				}
				else if(productInfo.size() == 1){

              
					Product product = productInfo.iterator().next();
					updatePrice(folioDescriptor, product.price);
					updateStoreDescription(folioDescriptor, product.description);

				} else
					updatePrice(folioDescriptor, null);
            }

			// Persisting happens only when a descriptor with a product id was fully processed, not
			// on the plain update path.
			shouldPersist = true;
		}

		// This is reached with a null descriptor after a 304, an empty descriptor list, or a
		// descriptor list that is null.
		if (folioDescriptor == null) {
			throw new IllegalArgumentException("No folio found with the provided productId"); //$NON-NLS-1$
		}
		if(_existingFolio !=null){
			// The same folio id updates the folio in place. A new id for the same product replaces
			// the folio, but only when it is neither installed nor downloading. Otherwise the old
			// folio is kept unchanged.
			if( _existingFolio.getId().equals( folioDescriptor.id ) ){
				_existingFolio.updateWith(_key, folioDescriptor);
			}
			else if( ! (_existingFolio.isInstalled()) && ! 
					( _existingFolio.isDownloading() ) )
			{
				_libraryModel.removeFolios(_key, Lists.newArrayList(_existingFolio));
				_existingFolio.unpersist();

				Folio changedFolio;
				changedFolio = _folioFactory.createFolio(folioDescriptor);
				_libraryModel.addFolios(_key, Lists.newArrayList(changedFolio));
                // This makes getFolio return the replacement instead of the removed folio.
                _existingFolio = changedFolio;
 			}
 		}
 		else {
 			Folio newFolio = _folioFactory.createFolio(folioDescriptor);
 			_libraryModel.addFolios(_key, Lists.newArrayList(newFolio));
            _existingFolio = newFolio;
		}
		
		if (shouldPersist) {
			_libraryModel.persist();
		}
	}

      @SuppressWarnings( "boxing" )
      private List<Product> getProductInfo( final String productId )
      {
         // Stays null when there is no purchasing service or the call is interrupted, so the
         // caller leaves the price untouched.
         List<Product> productInfo = null;

         try
         {
            if(_purchasingServiceFactory.getPurchasingService() != null) {
               productInfo = _purchasingServiceFactory.getPurchasingService().getProducts( Lists.newArrayList( productId ) );
            }
         }
         catch( InterruptedException e )
         {
            DpsLog.e( DpsLogCategory.LIBRARY_UPDATE, e, "Got an interrupted exception while attempting to retrieve products from purchasing store." );
         }

         return productInfo;
      }

	@SuppressWarnings("boxing")
	private void checkResponse(DistributionService.GetFoliosResponse response)
			throws DistributionException {
		// An expired ticket is checked first, so it is reported as INVALID_TICKET whatever the
		// response code is.
		if(response != null && response.ticketIsExpired){
			throw new DistributionException(ViewerExceptionCode.INVALID_TICKET,
					"UpdateLibrary failed due to expired ticket", null, null, 0); //$NON-NLS-1$

		}

		// A successful code with no descriptors is treated as an error, just like a missing
		// response.
		if (response == null || (HttpUtils.isHttpSuccessful(response.responseCode) && response.descriptors == null)) {
			throw new DistributionException(ViewerExceptionCode.UNKNOWN_ERROR, 
					"UpdateLibrary Failed due to null response", null, null, 0);
		}

		// 304 (not modified) is not treated as an error
		if (!HttpUtils.isHttpSuccessful(response.responseCode) &&
				response.responseCode != HttpURLConnection.HTTP_NOT_MODIFIED){
			throw new DistributionException(ViewerExceptionCode.BAD_RESPONSE, 
					"UpdateLibrary Failed due to Bad Distribution Response", null, null, response.responseCode); //$NON-NLS-1$
		}
	}

	private void handleException(final DistributionException exception, final DistributionService.GetFoliosResponse response)
	{
		DpsLog.e(DpsLogCategory.LIBRARY_UPDATE, exception,
				"Unable to check response code after attempting to get folios from distribution server. Response: %s", response); //$NON-NLS-1$

		// in case the library is empty or the ticket is invalid, inform the user about the failure

		if (_libraryModel.getFolios().isEmpty() || exception.getErrorCode() == ViewerExceptionCode.INVALID_TICKET) {
			// The alert is shown only in a LibraryActivity that allows native alerts, and only
			// when the library is empty or the ticket is invalid.
			final Activity currentActivity = MainApplication.getCurrentActivity();
			if (currentActivity != null && currentActivity instanceof LibraryActivity
					&& !((LibraryActivity) currentActivity).shouldDisableNativeAlert()) {
				// The dialog must be built on the UI thread.
				currentActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {

						final String errorText = exception.getUserFacingErrorMessage();
						final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(currentActivity);
						dialogBuilder.setMessage(errorText);
						dialogBuilder.setNegativeButton(R.string.dialog_button_text_ok, null);
						
						AlertDialog alert = dialogBuilder.create();					
						alert.show();
					}
				});
			} else {
				DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot show exception dialog because the currentActivity is null"); //$NON-NLS-1$
			}
		}
	}
      /**
       * A null or empty price is stored as "", never as null.
       */
      private void updatePrice( final FolioDescriptor fd, final String price )
      {
         if( ! Strings.isNullOrEmpty(price)) {
            fd.price = price;
         } else {
            fd.price = "";
         }
      }
      private void updateStoreDescription( final FolioDescriptor fd, final String description )
      {
         if (!Strings.isNullOrEmpty(description)) {
            fd.storeDescription = description;
         } else {
            fd.storeDescription = "";
         }
      }
}
