/*
 * Turns one purchase response for a subscription SKU into library state. doWork runs after the
 * adapter has injected the entitlement service and folio factory, and branches on the response
 * code. On OK it builds a Subscription from the receipt and either registers the receipt and adds
 * the subscription to the LibraryModel, or updates the one already stored, persisting the change.
 * Other codes are only logged or become a PurchasingException. registerSubscriptionReceipt
 * translates failures from the entitlement service into PurchasingException.
 */
package jp.co.sylalio.bepal.android.library.operation;

import java.util.Arrays;

import javax.inject.Inject;

import jp.co.sylalio.bepal.android.ViewerException;
import jp.co.sylalio.bepal.android.ViewerExceptionCode;
import jp.co.sylalio.bepal.android.debug.log.DpsLog;
import jp.co.sylalio.bepal.android.debug.log.DpsLogCategory;
import jp.co.sylalio.bepal.android.entitlement.EntitlementService;
import jp.co.sylalio.bepal.android.library.model.LibraryModel;
import jp.co.sylalio.bepal.android.library.operation.exceptions.PurchasingException;
import jp.co.sylalio.bepal.android.model.FolioFactory;
import jp.co.sylalio.bepal.android.model.Subscription;
import jp.co.sylalio.bepal.android.purchasing.PurchasingService;
import jp.co.sylalio.bepal.android.purchasing.Receipt;

public class Subscribe
	extends Operation<Void>
{

	//=========================================================================
	// Injectable Fields
	//=========================================================================

	@Inject
	EntitlementService _entitlementService;
	
	/**
	 * Set together with _entitlementService by Subscribe$$InjectAdapter.injectMembers; both are
	 * null until that runs, so doWork cannot work before injection.
	 */
	@Inject
	FolioFactory _folioFactory;
	
	
	//=========================================================================
	// Instance Fields
	//=========================================================================

	private LibraryModel _libraryModel;
	/**
	 * Result of the purchase flow; doWork throws if it is null and otherwise branches on its
	 * response field.
	 */
	private PurchasingService.PurchaseResponse _response;
	/**
	 * The SKU; it is only used to name the product in the ITEM_UNAVAILABLE log line.
	 */
	private String _productId;


	//=========================================================================
	// Constructors
	//=========================================================================

	protected Subscribe(LibraryModel libraryModel, String sku, PurchasingService.PurchaseResponse response)
	{
		super(true);
		this._libraryModel = libraryModel;
		this._response = response;
		this._productId = sku;
	}


	//=========================================================================
	// Overriden Methods
	//=========================================================================

	@Override
	public void postConstruct()
	{
		super.postConstruct();
		// Makes the library model this operation's owner, which relies on the constructor having
		// already set _libraryModel.
		setOwner( _libraryModel );
	}
	
	//=========================================================================
	// Overridden Abstract Template Methods
	//=========================================================================
	    
	@Override
	protected void doWork() throws Throwable
	{
		if (_response == null)
		{
			throw new PurchasingException("No PurchaseResponse for Subscribe operation to work with");
		}
		
		if (_response.response == PurchasingService.Response.OK)
		{
			DpsLog.d(DpsLogCategory.PURCHASING, "Subscription successful.");
			// A successful response without a receipt is treated as a failure, since
			// createSubscription and registration both need the receipt.
			if (_response.receipt == null)
			{
				DpsLog.e(DpsLogCategory.ENTITLEMENT, "No receipt found");
				throw new PurchasingException("No receipt found");
			}
			
			Subscription subscription = _folioFactory.createSubscription(_response.receipt);
			
			// Subscriptions are matched by hash key. A new one is registered with the entitlement
			// service first, so if registration throws, nothing is added or persisted. A known one
			// is updated from the receipt and persisted only when updateWith returns true, and its
			// receipt is not registered again.
			if (!_libraryModel.getSubscriptions().containsKey( subscription.getHashKey()))
			{
				registerSubscriptionReceipt(_response.receipt);
				_libraryModel.addSubscriptions(_key, Arrays.asList( subscription ) );
				subscription.persist();	
			}
			else if (((Subscription) _libraryModel.getSubscriptions().get( subscription.getHashKey())).updateWith(_key, _response.receipt))
			{
				((Subscription) _libraryModel.getSubscriptions().get( subscription.getHashKey())).persist();
			}
		}
		else if (_response.response == PurchasingService.Response.ITEM_ALREADY_OWNED)
		{
			// This code, like ITEM_UNAVAILABLE and ERROR below, is only logged; doWork then
			// returns normally and the library model is left unchanged.
			DpsLog.e(DpsLogCategory.PURCHASING, "Attempted to subscribe to something that is already subscribed.");
		}
		else if (_response.response == PurchasingService.Response.ITEM_UNAVAILABLE)
		{
			DpsLog.e(DpsLogCategory.PURCHASING, "[%s] SKU does not exist.", _productId);
		}
		else if (_response.response == PurchasingService.Response.ERROR)
		{		
			DpsLog.w(DpsLogCategory.PURCHASING, "Subscription dialog cancelled or failed.");
		}
		else if (_response.response == PurchasingService.Response.BILLING_UNAVAILABLE)
		{
			// As for a single issue, the user is told that the store cannot sell.
			throw new PurchasingException("Response: " + _response.response, 2131296340);
		}
		else 
		{
			// Any response not listed above ends the operation with a PurchasingException whose
			// message holds the whole response object and whose alert id is 0.
			DpsLog.e(DpsLogCategory.PURCHASING, "Unhandled response: %s", _response.response);
			throw new PurchasingException("Reponse: " + _response);
		}
	}
	
	/**
	 * Any exception is replaced by a PurchasingException. ViewerExceptions coded INVALID_PURCHASE
	 * or PUBLICATION_CONFIGURATION get a null message, which PurchasingException swaps for its
	 * default text, plus a resource id for the alert. NOT_FOUND and every other exception get a
	 * message and alert id 0. The original exception is only logged, not attached as a cause.
	 */
	private void registerSubscriptionReceipt(Receipt purchaseReceipt) throws PurchasingException
	{
		try
		{
			_entitlementService.registerSubscriptionReceipt( purchaseReceipt );			
		}
		catch (Exception e)
		{
			if ((e instanceof ViewerException) && (((ViewerException)e).getErrorCode() == ViewerExceptionCode.INVALID_PURCHASE))
			{
				DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "Subscription receipt validation reported INVALID_PURCHASE.");
				throw new PurchasingException(null, 2131296341);	
			}
			else if ((e instanceof ViewerException) && (((ViewerException)e).getErrorCode() == ViewerExceptionCode.PUBLICATION_CONFIGURATION))
			{
				DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "Subscription receipt validation reported PUBLICATION_CONFIGURATION.");
				throw new PurchasingException(null, 2131296344);
			}
			else if ((e instanceof ViewerException) && (((ViewerException)e).getErrorCode() == ViewerExceptionCode.NOT_FOUND))
			{
				DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "Subscription receipt validation reported NOT_FOUND. Account ID doesn't exist.");

				throw new PurchasingException("Account ID not found");
			}			
			else
			{
				DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "Subscription receipt validation failed.");
				throw new PurchasingException("Subscription receipt validation failed.");
			}
		}
		
	}

}
