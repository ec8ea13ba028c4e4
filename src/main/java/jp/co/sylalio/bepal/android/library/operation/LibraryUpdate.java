/*
 * Refreshes the library model against the folio list from the distribution server, then adds store
 * receipts, entitlements and product prices to pending folio descriptors before applying them to
 * folios and persisting the model. doWork drives every step and shares two working fields with the
 * helpers. _pendingRemovals starts as a copy of the current folios and shrinks as the server
 * confirms each one. _pendingFolioUpdates collects descriptors by product id until store data has
 * been merged into them. A distribution failure is held back and rethrown only after the local
 * refresh and persist have run.
 */
package jp.co.sylalio.bepal.android.library.operation;

import android.app.Activity;
import android.app.AlertDialog;

import com.google.common.base.Strings;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Multimap;

import java.net.HttpURLConnection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import jp.co.sylalio.bepal.android.LibraryActivity;
import jp.co.sylalio.bepal.android.MainApplication;
import jp.co.sylalio.bepal.android.ViewerException;
import jp.co.sylalio.bepal.android.ViewerExceptionCode;
import jp.co.sylalio.bepal.android.configuration.SettingsService;
import jp.co.sylalio.bepal.android.debug.log.DpsLog;
import jp.co.sylalio.bepal.android.distribution.DistributionService;
import jp.co.sylalio.bepal.android.entitlement.Entitlement;
import jp.co.sylalio.bepal.android.entitlement.EntitlementService;
import jp.co.sylalio.bepal.android.entitlement.exceptions.EntitlementException;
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

import static jp.co.sylalio.bepal.android.debug.log.DpsLogCategory.ACTIVITY;
import static jp.co.sylalio.bepal.android.debug.log.DpsLogCategory.ENTITLEMENT;
import static jp.co.sylalio.bepal.android.debug.log.DpsLogCategory.LIBRARY_UPDATE;

//operation to refresh and update the library list
public class LibraryUpdate extends Operation<Void> {

    /**
     * Injected collaborators read by doWork and every helper, so they must be set before doWork
     * runs.
     */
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
     * Working copy of the folio map, keyed by folio id. Ids the server still lists are removed
     * from it, so whatever remains afterwards is the set to delete or mark. It is null outside
     * doWork.
     */
    Map<String, Folio> _pendingRemovals = null;
    /**
     * Descriptors waiting for store data, keyed by product id. Several folios can share one
     * product id, but HashMultimap stores an equal key and descriptor pair only once.
     */
    Multimap<String, FolioDescriptor> _pendingFolioUpdates = null;

    private LibraryModel _libraryModel;

    public LibraryUpdate(LibraryModel libraryModel) {
        super(true);
        _libraryModel = libraryModel;
        _isCancelable = true;
    }

    /**
     * The library model is registered as owner only after the base class setup has run.
     */
    @Override
    public void postConstruct() {
        super.postConstruct();
        setOwner(_libraryModel);
    }

    /**
     * Each step ORs its change flag into librarySaveRequired, so the model is persisted once at
     * the end rather than after every step.
     */
    @Override
    public void doWork() throws Throwable {
        // cache onto memory so we don't affect UI.
        _pendingRemovals = _libraryModel.getFolios().clone();
        // Cloning means entries removed while matching server descriptors leave the model's own
        // map untouched until addFolios or removeFolios is called.
        _pendingFolioUpdates = HashMultimap.create();

        boolean librarySaveRequired = false;
        DistributionService.GetFoliosResponse response = null;
        // Keeps the distribution failure so it can be thrown after cached folios have still been
        // refreshed from store data.
        DistributionException exceptionFromResponse = null;

        // The server is skipped only when the settings check is true and the service is not
        // authenticated. response then stays null and only existing folios get refreshed below.
        if (!_settingsService.isAdobeContentViewer() || _distributionService.isAuthenticated()) {
            // get latest libraries
            response = _distributionService.getFolios(
                    _libraryModel.getServerLastModifiedDate(),
                    _settingsService.getSupportedRenditionsAsServerString());

            try {
                // A failure here does not stop the run, and the response is still used below. A
                // 500 throws BAD_RESPONSE but leaves a non-null response that falls into the else
                // branch.
                checkResponse(response);
            } catch (DistributionException e) {
                handleException(e, response);
                exceptionFromResponse = e;
            }
        }

        DpsLog.d(LIBRARY_UPDATE, "[After 1A] LibraryUpdate: checkForInterruption()");
        checkForInterruption();

        // Only a 2xx response with descriptors replaces the folio list. A 200 with null
        // descriptors, already flagged by checkResponse, takes the else branch.
        if (response != null && response.descriptors != null
                && HttpUtils.isHttpSuccessful(response.responseCode)) {
            librarySaveRequired = processLatestFolioList(response);
        } else {
            // On 304 the server list is unchanged, so the only folios dropped are those that are
            // not viewable and have server version -1.
            if (response != null && response.responseCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
                librarySaveRequired = removeUnavailableFolios();
            }
            // make new descriptors for the existing folios with a product id so they get refreshed below
            for(Folio folio : _libraryModel.getFolios().values()) {
                // For example, a folio with product id "p1" gets a descriptor carrying only its
                // id. Store data is then filled in before it is applied.
                if (!Strings.isNullOrEmpty(folio.getProductId())) {
                    FolioDescriptor descriptor = new FolioDescriptor();
                    descriptor.id = folio.getId();
                    _pendingFolioUpdates.put(folio.getProductId(), descriptor);
                }
                checkForInterruption();
            }
        }

        DpsLog.d(LIBRARY_UPDATE, "[After 1B] LibraryUpdate: checkForInterruption()");
        checkForInterruption();

        if (!_settingsService.isAdobeContentViewer()) {
            // The receipt step sits on the left of the OR so it runs even when librarySaveRequired
            // is already true.
            boolean didStuff =
                    updatePendingFolioDescriptorsWithReceiptsAndGrabSubscriptions()
                            || librarySaveRequired;
            librarySaveRequired = didStuff;

            DpsLog.d(LIBRARY_UPDATE, "[After 2] LibraryUpdate: checkForInterruption()");
            checkForInterruption();

            // Entitlements and products are fetched only when some descriptor still needs store
            // data.
            if (_pendingFolioUpdates.size() > 0) {
                updatePendingFolioDescriptorsWithEntitlements();

                DpsLog.d(LIBRARY_UPDATE, "[After 3] LibraryUpdate: checkForInterruption()");
                checkForInterruption();

                List<Product> products = getProducts();

                DpsLog.d(LIBRARY_UPDATE, "[After 4] LibraryUpdate: checkForInterruption()");
                checkForInterruption();

                // When products is null (no purchasing service or an interrupt), the descriptors
                // stay queued and are applied unchanged by the final loop.
                if (products != null) {
                    for (Product product : products) {
                        String productId = product.id;
                        // applies price info and store description to each pending folio descriptor
                        for (FolioDescriptor descriptor :
                                _pendingFolioUpdates.get(productId)) {
                            updatePrice(descriptor, product.price, product.priceAmountMicros, product.priceCurrencyCode);
                            updateStoreDescription(descriptor, product.description);
                            applyDescriptorForFolio(descriptor);
                        }
                        // Removed after the inner loop so the live view returned by get is not
                        // changed while it is being iterated.
                        _pendingFolioUpdates.removeAll(productId);
                    }
                    // fills pending folio's price info with empty strings if any productIds don't have matching sku information
                    Iterator<FolioDescriptor> descriptorIterator = _pendingFolioUpdates.values().iterator();
                    while (descriptorIterator.hasNext()) {
                        FolioDescriptor descriptor = descriptorIterator.next();
                        updatePrice(descriptor, null, null, null);
                        applyDescriptorForFolio(descriptor);
                        descriptorIterator.remove();
                    }
                }
                // Set even if applyDescriptorForFolio found no folio for some descriptors.
                librarySaveRequired = true;
            }
        }

        // look for all dirty descriptors and apply them to respective folios
        if (_pendingFolioUpdates.size() > 0) {
            // Catches descriptors that the store branch did not consume, for example when that
            // branch was skipped or products was null. Descriptors whose folio is missing stay in
            // the map, but the map is discarded just below.
            Iterator<FolioDescriptor> i = _pendingFolioUpdates.values().iterator();
            while (i.hasNext()) {
                FolioDescriptor descriptor = i.next();
                if(applyDescriptorForFolio(descriptor)) {
                    i.remove();
                }
            }
            librarySaveRequired = true;
        }

        if (librarySaveRequired) {
            _libraryModel.persist();
        }

        // Clears the working state so stale entries cannot leak into the next run.
        _pendingRemovals = null;
        _pendingFolioUpdates = null;

        // Thrown after persist, so changes already made to the library are kept even though the
        // caller sees the failure.
        if(exceptionFromResponse!=null)
            throw exceptionFromResponse;
    }

    /**
     * Runs only on a 304, when _pendingRemovals still holds every folio. Matching folios leave the
     * model and are unpersisted, and true is returned only if at least one was removed.
     */
    private boolean removeUnavailableFolios() throws SQLException {
        boolean dirty = false;
        List<Folio> removedList = new ArrayList<>();
        for (Folio folio : _pendingRemovals.values()) {
            if (!folio.isViewable() && folio.getCurrentServerVersion() == -1) {
                removedList.add(folio);
            }
        }

        if (removedList.size() > 0) {
            _libraryModel.removeFolios(_key, removedList);
            for (Folio folio : removedList) {
                folio.unpersist();
            }
            dirty = true;
        }
        return dirty;
    }

    protected boolean processLatestFolioList(DistributionService.GetFoliosResponse folios) throws SQLException {
        boolean dirty = false;
        List<Folio> newFolios = new ArrayList<>();
        List<Folio> removedList = new ArrayList<>();
        // Descriptors are filtered by supported renditions first, so a folio whose rendition is
        // filtered out counts as gone from the server.
        List<FolioDescriptor> filteredDescriptors = _renditionUtils.filterFolioByRenditions(folios.descriptors);

        // create a new list based on filtered folio descriptors
        for (FolioDescriptor d : filteredDescriptors) {
            Folio folio = _pendingRemovals.get(d.id);
            if (folio != null) {
                // The helper is called before the OR so every matched folio is processed
                // regardless of earlier results.
                dirty = processUpdatedFolioDetails(d, folio) || dirty;
            } else {
                // new folio
                newFolios.add(_folioFactory.createFolio(d));
                // A new folio's descriptor is queued by product id. addFolios runs before the
                // apply steps in doWork, so the lookup by id will find it.
                if(!Strings.isNullOrEmpty(d.productId)) {
                    _pendingFolioUpdates.put(d.productId, d);
                }
            }
        }

        // Anything still here was not in the filtered server list.
        for(Folio folio : _pendingRemovals.values()) {
            // viewable folios are not removed but marked for deletion
            if(folio.isViewable()) {
                folio.markForDeletion(_key);
            } else {
                removedList.add(folio);
            }
        }

        if (newFolios.size() > 0) {
            _libraryModel.addFolios(_key, newFolios);
            dirty = true;
        }
        if (removedList.size() > 0) {
            _libraryModel.removeFolios(_key, removedList);
            for(Folio folio : removedList) {
                folio.unpersist();
            }
            dirty = true;
        }

        // Stored on every successful list so the next getFolios call in doWork sends this date.
        _libraryModel.setServerLastModifiedDate(_key, folios.lastModified);

        return dirty;
    }

    /**
     * Matches an existing folio to its server descriptor. It updates the folio now when either
     * side lacks a product id, and otherwise queues the descriptor so store data is merged first.
     * When it queues, it returns false, and doWork marks the save itself once the queue is
     * applied.
     */
    private boolean processUpdatedFolioDetails(FolioDescriptor d, Folio folio) {
        boolean dirty = false;
        // if folio is originally not free and has been updated to free, wipe out the price attributes.
        if(!folio.isFree() && d.isFree) {
            // For example, a paid folio that becomes free has all three price fields set to "" so
            // the old price does not survive.
            d.price = "";
            d.priceAmountMicros = "";
            d.priceCurrencyCode = "";
        }

        // Removing the id marks this folio as still present on the server, so it is neither
        // deleted nor marked later.
        _pendingRemovals.remove(d.id);
        if(Strings.isNullOrEmpty(folio.getProductId()) || Strings.isNullOrEmpty(d.productId)) {
            dirty = folio.updateWith(_key, d);
        } else {
            _pendingFolioUpdates.put(d.productId, d);
        }
        return dirty;
    }

    /**
     * Queries the store for every queued product id. It returns null when there is no purchasing
     * service or the call is interrupted, and the interrupt is only logged.
     */
    private List<Product> getProducts() {
        List<Product> products = null;

        try {
            if (_purchasingServiceFactory.getPurchasingService() != null) {
                products = _purchasingServiceFactory.getPurchasingService().getProducts(new ArrayList<String>(_pendingFolioUpdates.keySet()));
            }
        } catch (InterruptedException e) {
            DpsLog.e(LIBRARY_UPDATE, e, "Got an interrupted exception while attempting to retrieve products from purchasing store.");
        }
        return products;
    }

    /**
     * Each descriptor whose product id has an entitlement gets that entitlement's type and
     * subscriber fields. Null values become "".
     */
    private void updatePendingFolioDescriptorsWithEntitlements() {
        // Starts as a copy of every pending descriptor. Entitled ones are removed, so the rest are
        // the descriptors with no entitlement.
        Multimap<String, FolioDescriptor> nonEntitledFolios = HashMultimap.create(_pendingFolioUpdates);
        List<Entitlement> entitlements = null;

        try {
            entitlements = _entitlementService.getEntitlements();
        } catch (EntitlementException e) {
            DpsLog.e(ENTITLEMENT, e, "exception while trying to get entitlements.");
        }

        // If the entitlement lookup failed, no descriptor is changed, including those with no
        // entitlement.
        if (entitlements != null) {
            for (Entitlement entitlement : entitlements) {
                Collection<FolioDescriptor> descriptors = _pendingFolioUpdates.get(entitlement.productId);
                for (FolioDescriptor descriptor : descriptors) {
                    descriptor.entitlementType = Strings.nullToEmpty(entitlement.type);
                    descriptor.subscriberId = Strings.nullToEmpty(entitlement.subscriberId);
                    descriptor.subscriberType = Strings.nullToEmpty(entitlement.subscriberType);
                    nonEntitledFolios.remove(entitlement.productId, descriptor);
                }

                if (descriptors.isEmpty()) {
                    DpsLog.w(ENTITLEMENT, "productID: [%s] is entitled, but unavailable in our non-free list.", entitlement.productId);
                }
            }

            // For example, with pending ids p1 and p2 and an entitlement only for p1, p2's
            // descriptor gets an entitlementType of "" unless its folio currently holds
            // "UNSYNCED".
            for (FolioDescriptor descriptor : nonEntitledFolios.values()) {
                Folio folio = _libraryModel.getFolios().get(descriptor.id);
                if ("UNSYNCED".equals(folio.getEntitlementType())) {
                    // don't clear any unsynced entitlement types.
                } else {
                    descriptor.entitlementType = "";
                }
            }
        }
    }

    /**
     * Applies store receipts. Single-purchase receipts mark the first queued descriptor for that
     * product, while subscription receipts add or refresh cached subscriptions. Cached
     * subscriptions matched by no receipt are then removed and unpersisted. The returned flag
     * reflects only subscriptions that were added or updated.
     */
    private boolean updatePendingFolioDescriptorsWithReceiptsAndGrabSubscriptions() throws SQLException {
        boolean dirty = false;
        Map<Subscription.SubscriptionHashKey, Subscription> receiptlessSubscriptions = _libraryModel.getSubscriptions().clone();
        List<Receipt> receipts = null;

        try {
            if (_purchasingServiceFactory.getPurchasingService() != null) {
                receipts = _purchasingServiceFactory.getPurchasingService().getReceipts();
            }

        } catch (InterruptedException e) {
            DpsLog.e(LIBRARY_UPDATE, e, "Got an interrupted exception while attempting to retrieve receipts from purchasing store.");
        }

        if (receipts != null) {
            for (Receipt receipt : receipts) {
                if (receipt.type == Product.Type.SINGLE) {
                    // ideally there should be only one folio with the same product id
                    FolioDescriptor descriptor = Iterables.getFirst(_pendingFolioUpdates.get(receipt.productId), null);

                    if (descriptor != null) {
                        // Get folio from library model. We do not want to rely on folio descriptor,
                        // the folio may have an 'UNSYNCED' entitlement type that we don't want to lose.
                        Folio folio = _libraryModel.getFolios().get(descriptor.id);
                        String folioEntitlementType = folio.getEntitlementType();
                        // A receipt is registered only when the folio has no entitlement or is
                        // still "UNSYNCED", so an "UNSYNCED" folio is retried on each run.
                        if (Strings.isNullOrEmpty(folioEntitlementType) || folioEntitlementType.equals("UNSYNCED")) {
                            try {
                                _entitlementService.registerReceipt(descriptor.id, receipt);
                                descriptor.entitlementType = "receipt";
                            } catch (Exception e) {
                                // Failures with one of these three codes leave the entitlement
                                // unchanged. Any other failure marks the folio "UNSYNCED" so a
                                // later run retries it.
                                if (e instanceof ViewerException &&
                                        (((ViewerException) e).getErrorCode() == ViewerExceptionCode.INVALID_PURCHASE ||
                                                ((ViewerException) e).getErrorCode() == ViewerExceptionCode.PUBLICATION_CONFIGURATION ||
                                                ((ViewerException) e).getErrorCode() == ViewerExceptionCode.NOT_FOUND)) {
                                    // do not mark entitled
                                    DpsLog.e(LIBRARY_UPDATE, e, "Receipt validation for %s failed. Folio not marked entitled.", descriptor.productId);
                                } else {
                                    // marked as unsynced
                                    descriptor.entitlementType = "UNSYNCED";
                                    DpsLog.e(LIBRARY_UPDATE, e, "Receipt validation for %s failed. Folio marked as unsynced.", descriptor.productId);
                                }
                            }
                        }
                    } else {
                        DpsLog.w(LIBRARY_UPDATE, "productID: [%s] has a receipt, but unavailable in our non-free list.", receipt.productId);
                    }
                } else if (receipt.type == Product.Type.SUBSCRIPTION) {
                    // The new Subscription is used to compute the hash key and is added only when
                    // that key is not cached yet.
                    Subscription subscription = _folioFactory.createSubscription(receipt);
                    if (!_libraryModel.getSubscriptions().containsKey(subscription.getHashKey())) {
                        try {
                            _entitlementService.registerSubscriptionReceipt(receipt);
                            _libraryModel.addSubscriptions(_key, Arrays.asList(subscription));
                            dirty = true;
                        } catch (Exception e) {
                            DpsLog.e(LIBRARY_UPDATE, e, "Receipt validation for subscription %s failed. Not added to subscription list", receipt.productId);
                        }
                    } else {
                        // updateWith is called before the OR so the cached subscription is always
                        // refreshed from the receipt.
                        dirty = _libraryModel.getSubscriptions().get(subscription.getHashKey()).updateWith(_key, receipt) || dirty;
                    }
                    // this subscription has a receipt, so we don't remove it later
                    receiptlessSubscriptions.remove(subscription.getHashKey());
                }
            }
        }

        // remove the subscriptions that no longer have a receipt
        if (receiptlessSubscriptions.size() > 0) {
            List<Subscription> tempList = new ArrayList<>(receiptlessSubscriptions.values());
            _libraryModel.removeSubscriptions(_key, tempList);
            for(Subscription subscription : tempList) {
                subscription.unpersist();
            }
        }

        return dirty;
    }

    /**
     * Returns true whenever the folio exists, whatever updateWith returns. The final loop in
     * doWork uses this to drop applied descriptors.
     */
    private boolean applyDescriptorForFolio(FolioDescriptor descriptor) {
        Folio folio = _libraryModel.getFolios().get(descriptor.id);
        boolean returnValue = false;
        if (folio != null) {
            folio.updateWith(_key, descriptor);
            returnValue = true;
        } else {
            DpsLog.e(LIBRARY_UPDATE, "A pending update for folio with ID %s cannot complete because the folio cannot be found.", descriptor.id);
        }

        return returnValue;
    }

    /**
     * An expired flag is checked first, so it wins over any other problem in the same response.
     * Otherwise a null response or a 2xx without descriptors gives UNKNOWN_ERROR, and any other
     * non-2xx except 304 gives BAD_RESPONSE with its code. For example, a 404 yields BAD_RESPONSE
     * carrying 404, while a 304 passes.
     */
    private void checkResponse(DistributionService.GetFoliosResponse response)
            throws DistributionException{

        //check the response if it has tickets expired
        if (response != null && response.ticketIsExpired) {
            throw new DistributionException(ViewerExceptionCode.INVALID_TICKET, "UpdateLibrary failed due to expired ticket", null, null, 0);
        }

        if (response == null || (HttpUtils.isHttpSuccessful(response.responseCode) && response.descriptors == null)) {
            throw new DistributionException(ViewerExceptionCode.UNKNOWN_ERROR, "UpdateLibrary Failed due to null response", null, null, 0);
        } else if (!HttpUtils.isHttpSuccessful(response.responseCode) && response.responseCode != HttpURLConnection.HTTP_NOT_MODIFIED) {
            throw new DistributionException(ViewerExceptionCode.BAD_RESPONSE, "UpdateLibrary Failed due to Bad Distribution Response",
                    null, null, response.responseCode);
        }
    }

    private void handleException(final DistributionException e, DistributionService.GetFoliosResponse response) {
        DpsLog.e(LIBRARY_UPDATE, e, "Unable to check response code after attempting to get folios from distribution server. Response: %s", response);

        // An alert is shown only when the library has no folios to show or the error is
        // INVALID_TICKET. Other failures are just logged.
        if ((_libraryModel.getFolios().isEmpty() || (e.getErrorCode() == ViewerExceptionCode.INVALID_TICKET))) {
            final Activity currentActivity = MainApplication.getCurrentActivity();
            // Requires the current activity to be a LibraryActivity that has not disabled native
            // alerts.
            if (currentActivity != null && currentActivity instanceof LibraryActivity && !((LibraryActivity) currentActivity).shouldDisableNativeAlert()) {
                // The dialog is built inside runOnUiThread because Android views must be created
                // on the UI thread.
                currentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        final String message = e.getUserFacingErrorMessage();
                        AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity);
                        builder.setMessage(message);
                        builder.setNegativeButton(2131296260, null);
                        AlertDialog alertDialog = builder.create();
                        alertDialog.show();
                    }
                });
            } else {
                DpsLog.e(ACTIVITY, "Cannot show exception dialog because the currentActivity is null");
            }
        }
    }

    /**
     * Each field takes the given value, and null or empty becomes "". For example, a call with
     * null, null, null sets all three price fields to "".
     */
    private void updatePrice(FolioDescriptor descriptor, String price, String priceAmountMicros, String priceCurrencyCode) {
        if (!Strings.isNullOrEmpty(price)) {
            descriptor.price = price;
        } else {
            descriptor.price = "";
        }
        if (!Strings.isNullOrEmpty(priceAmountMicros)) {
            descriptor.priceAmountMicros = priceAmountMicros;
        } else {
            descriptor.priceAmountMicros = "";
        }
        if (!Strings.isNullOrEmpty(priceCurrencyCode)) {
            descriptor.priceCurrencyCode = priceCurrencyCode;
        } else {
            descriptor.priceCurrencyCode = "";
        }
    }

    /**
     * A null or empty description is stored as "", matching how updatePrice treats missing values.
     */
    private void updateStoreDescription(FolioDescriptor d, String description) {
        if (!Strings.isNullOrEmpty(description)) {
            d.storeDescription = description;
        } else {
            d.storeDescription = "";
        }
    }

}
