/*
 * Buys one folio through the service supplied by the purchasing factory, then records the
 * entitlement. doWork tracks a start event and asks for the purchase. It accepts only OK or
 * ITEM_ALREADY_OWNED; for ITEM_ALREADY_OWNED it looks through the store receipts for one with the
 * folio's product id. The receipt is then registered with the entitlement service, and setEntitled
 * updates and persists the folio's descriptor. Failures end in a PurchasingException, in some
 * cases after alert shows a dialog. The four injected services must be set before doWork runs.
 */
package jp.co.sylalio.bepal.android.library.operation;

import android.app.Activity;
import android.app.AlertDialog;

import java.sql.SQLException;
import java.util.List;

import javax.inject.Inject;

import jp.co.sylalio.bepal.android.LibraryActivity;
import jp.co.sylalio.bepal.android.MainApplication;
import jp.co.sylalio.bepal.android.ViewerException;
import jp.co.sylalio.bepal.android.analytics.PurchaseType;
import jp.co.sylalio.bepal.android.analytics.TrackEventType;
import jp.co.sylalio.bepal.android.analytics.TrackerService;
import jp.co.sylalio.bepal.android.debug.log.DpsLog;
import jp.co.sylalio.bepal.android.debug.log.DpsLogCategory;
import jp.co.sylalio.bepal.android.entitlement.EntitlementService;
import jp.co.sylalio.bepal.android.library.operation.exceptions.PurchasingException;
import jp.co.sylalio.bepal.android.model.Folio;
import jp.co.sylalio.bepal.android.model.vo.FolioDescriptor;
import jp.co.sylalio.bepal.android.persistence.PersistenceManager;
import jp.co.sylalio.bepal.android.purchasing.PurchasingActivity;
import jp.co.sylalio.bepal.android.purchasing.PurchasingService;
import jp.co.sylalio.bepal.android.purchasing.PurchasingServiceFactory;
import jp.co.sylalio.bepal.android.purchasing.Receipt;

/**
 * Operation that purchases a single folio through the {@link PurchasingService}.
 */
public class FolioPurchase
    extends Operation<Void>
{
    @Inject EntitlementService _entitlementService;
    @Inject TrackerService _trackerService;
    @Inject PurchasingServiceFactory _purchasingServiceFactory;
    @Inject PersistenceManager _persistenceManager;

    /**
     * Create a new FolioPurchase operation for the specified folio
     * @param folio The folio to purchase
     */
    protected FolioPurchase(
            final Folio folio,
            final PurchasingActivity activity)
    {
        super(true);
        _folio = folio;
        _activity = activity;
    }
    
    @Override
    public void postConstruct()
    {
        super.postConstruct();
        // The owner is set only after the superclass postConstruct has finished, tying this
        // operation to the folio it buys.
        setOwner(_folio);
    }

    private Folio _folio;

    /**
     * The purchase activity for doing the purchase inside.
     */
    private PurchasingActivity _activity;

    @Override
    protected void doWork() throws Throwable
    {
        // The product id is used both as the SKU passed to purchase and as the key for matching
        // receipts in the ITEM_ALREADY_OWNED path.
        String amazonSku = _folio.getProductId();
        _trackerService.trackFolioPurchase(
                TrackEventType.FOLIO_PURCHASE_START,
                PurchaseType.SINGLE,
                amazonSku, 
                _folio.getId(),
                _folio.getIssueId(),
                _folio.getPrice(),
                _folio.getPriceAmountMicros(),
                _folio.getPriceCurrencyCode());
        
        // The factory is asked again for the purchase call below; a null here stops the operation
        // before the store is contacted.
        if (null == _purchasingServiceFactory.getPurchasingService())
        {
            // No purchasing service available; abort the purchase.
            throw new PurchasingException(null);
        }

        PurchasingService.PurchaseResponse response = _purchasingServiceFactory.getPurchasingService().purchase(
                _activity, amazonSku, "");
        
        if (null == response)
        {
            throw new PurchasingException(null);
        } 
        
        // Any other response ends the operation. For example, BILLING_UNAVAILABLE first shows an
        // alert and then throws, while a different non-OK response throws with no alert.
        if (   response.response != PurchasingService.Response.ITEM_ALREADY_OWNED
            && response.response != PurchasingService.Response.OK)
        {
            if (response.response == PurchasingService.Response.BILLING_UNAVAILABLE)
            {
                alert(MainApplication.getResourceString(2131296340));
            }
            throw new PurchasingException("Response: " + response.response);
        }
        
        // Only a fresh OK purchase records the complete event; an already-owned item gets no
        // completion tracking.
        if (response.response == PurchasingService.Response.OK)
        {
            _trackerService.trackFolioPurchase(
                    TrackEventType.FOLIO_PURCHASE_COMPLETE,
                    PurchaseType.SINGLE,
                    amazonSku, 
                    _folio.getId(),
                    _folio.getIssueId(),
                    _folio.getPrice(),
                    _folio.getPriceAmountMicros(),
                    _folio.getPriceCurrencyCode());
        }
        else if (response.response == PurchasingService.Response.ITEM_ALREADY_OWNED)
        {
            // Already owned: look up the receipt for this product from the store.
            DpsLog.w(DpsLogCategory.PURCHASING, 
                    "Item already owned but no store receipt yet. " +
                    "Marking entitled and calling getReceipts()...");
            // receipts stays null if the lookup is interrupted, which leads to the no-receipt
            // alert and exception below.
            List<Receipt> receipts = null;
            
            try
            {
                receipts = _purchasingServiceFactory.getPurchasingService().getReceipts();
            }
            catch (InterruptedException ex)
            {
                DpsLog.e(DpsLogCategory.PURCHASING,  
                        ex, "Got an interrupted exception while attempting to retrieve receipts " +
                        "from purchasing store.");
                // Receipts still null, so we'll cope.
            }
            
            if (null != receipts)
            {
                for (Receipt receipt : receipts)
                {
                    // Calling equals on amazonSku rather than on the receipt's id avoids a
                    // NullPointerException when a receipt has no product id; the first match wins.
                    if (amazonSku.equals(receipt.productId))
                    {
                        response.receipt = receipt;
                        DpsLog.d(DpsLogCategory.PURCHASING, 
                                "Found receipt for %s after ITEM_ALREADY_OWNED response", 
                                amazonSku);
                        break;
                    }
                }
            }
            
            // Covers an interrupted lookup, an empty receipt list and a list with no matching
            // product; the operation then fails without marking the folio entitled.
            if (null == response.receipt)
            {
                DpsLog.e(DpsLogCategory.ENTITLEMENT, 
                        "No receipt found for %s", amazonSku);
                alert(MainApplication.getResourceString(2131296343));
                throw new PurchasingException("Response: " + response.response);
            }
        }
       
        // Register the receipt with the server and mark the folio entitled.
        try
        {
            // On the OK path the receipt is whatever purchase returned; on the owned path it is
            // the receipt found above. Success marks the entitlement type "receipt".
            _entitlementService.registerReceipt(_folio.getId(), response.receipt);
            setEntitled("receipt");
        }
        catch (Exception e)
        {
            // Only ViewerException with INVALID_PURCHASE, PUBLICATION_CONFIGURATION or NOT_FOUND
            // aborts. Every other exception, and every other error code, falls through to mark the
            // folio "UNSYNCED".
            if (e instanceof ViewerException)
            {
                // Certain validation errors mean the folio must not be
                // entitled; alert the user and abort.
                final ViewerException viewerException = (ViewerException)e;
                switch (viewerException.getErrorCode())
                {
                case INVALID_PURCHASE:
                case PUBLICATION_CONFIGURATION:
                    DpsLog.e(DpsLogCategory.ENTITLEMENT,  e, "Receipt validation " +
                                "reported %s. Folio not entitled.", 
                                viewerException.getErrorCode());
                    alert(viewerException.getUserFacingErrorMessage());
                    throw new PurchasingException(null);

                case NOT_FOUND:
                    DpsLog.e(DpsLogCategory.ENTITLEMENT,  e, "Receipt validation " +
                            "reported %s. Folio not entitled.", 
                            viewerException.getErrorCode());
                    alert(MainApplication.getResourceString(2131296342));
                    throw new PurchasingException(null);
                    
                // The break leaves only the switch, so control reaches the UNSYNCED entitlement
                // after the catch's if block.
                default:
                    // Do not alert the user.
                    break;
                }
            }
                
            // Server-side validation failed for a different reason. Mark folio 
            // entitled anyway and go from there.
            setEntitled("UNSYNCED");
            DpsLog.e(DpsLogCategory.ENTITLEMENT,  e, 
                    "Receipt validation failed. Folio marked entitled anyway.");
        }
    }
    
    /**
     * Builds a descriptor carrying only the id and entitlement type and merges it into the folio.
     * A SQLException from persist is logged rather than thrown, so the in-memory update stands
     * even if the database write fails.
     */
    private void setEntitled(final String entitlementType)
    {
        FolioDescriptor descriptor = new FolioDescriptor();    
        descriptor.id = _folio.getId();
        descriptor.entitlementType = entitlementType;
        _folio.updateWith(_key, descriptor);
        try { _folio.persist(); }
        catch (SQLException e)
        {
            DpsLog.e(DpsLogCategory.DATABASE,
                    e, "Error when trying to persist folio to database");
        }
    }
    
    /**
     * Alert the user that a message exists.
     * 
     * @param message the message to display if the active activity is a LibraryActivity
     */
    private void alert(final String message)
    {
        // No dialog is shown for a null message, or unless the foreground activity is a
        // LibraryActivity that has not disabled native alerts.
        Activity activity = MainApplication.getCurrentActivity();
        if (    null != message
              && activity instanceof LibraryActivity
              && !((LibraryActivity)activity).shouldDisableNativeAlert())
        {
            // Posting through runOnUiThread lets alert be called from any thread while the dialog
            // is still built and shown on the UI thread.
            _activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // A null listener on the positive button means tapping it only dismisses the
                    // dialog.
                    new AlertDialog.Builder(_activity)
                            .setMessage(message)
                            .setPositiveButton(
                            2131296339, null).show();
                }
            });
        }
    }
}
