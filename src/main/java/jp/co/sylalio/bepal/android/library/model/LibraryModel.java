/*
 * Holds the app's in-memory library, with folios keyed by id and subscriptions keyed by hash key,
 * each filled once and lazily from its DAO. It also starts the update, sign-in, sign-out and
 * subscribe operations. At most one state-changing operation is registered at a time, and while it
 * runs it holds the current ModificationKey. Every add, remove or set method requires that key and
 * throws IllegalArgumentException without it. When that operation completes, the key is replaced,
 * so the old key stops working. Changes to isSignedIn, isCurrentlySubscribed and
 * currentStateChangingOperation are broadcast as PropertyChange lists on the changed signal.
 */
package jp.co.sylalio.bepal.android.library.model;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;
import javax.inject.Singleton;

import jp.co.sylalio.bepal.android.auth.AuthenticationProvider;
import jp.co.sylalio.bepal.android.configuration.SettingsService;
import jp.co.sylalio.bepal.android.debug.log.DpsLog;
import jp.co.sylalio.bepal.android.debug.log.DpsLogCategory;
import jp.co.sylalio.bepal.android.library.operation.LibraryUpdate;
import jp.co.sylalio.bepal.android.library.operation.Operation;
import jp.co.sylalio.bepal.android.library.operation.OperationFactory;
import jp.co.sylalio.bepal.android.library.operation.OperationOwner;
import jp.co.sylalio.bepal.android.library.operation.SignIn;
import jp.co.sylalio.bepal.android.library.operation.SignOut;
import jp.co.sylalio.bepal.android.library.operation.Subscribe;
import jp.co.sylalio.bepal.android.model.Folio;
import jp.co.sylalio.bepal.android.model.FolioFactory;
import jp.co.sylalio.bepal.android.model.PropertyChange;
import jp.co.sylalio.bepal.android.model.Subscription;
import jp.co.sylalio.bepal.android.persistence.PersistenceManager;
import jp.co.sylalio.bepal.android.purchasing.PurchasingService;
import jp.co.sylalio.bepal.android.signal.Signal;
import jp.co.sylalio.bepal.android.signal.SignalFactory;
import jp.co.sylalio.bepal.android.signal.collection.SignalingHashMap;
import jp.co.sylalio.bepal.android.signal.collection.SignalingMap;
import jp.co.sylalio.bepal.android.utils.AssetUtils;
import jp.co.sylalio.bepal.android.utils.ModificationKey;
import jp.co.sylalio.bepal.android.utils.concurrent.BackgroundExecutor;

@Singleton
public class LibraryModel implements OperationOwner {

    // Starts a sign out once the cancelled update has been removed
    private final Signal.Handler<Operation<Void>> _chainedSignOutHandler = new Signal.Handler<Operation<Void>>()
    {
        // Added with addOnce to a cancelled update's removed signal by signOut. It fires after the
        // update is gone, when _signOut can find no state-changing operation in place.
        @Override
        public void onDispatch(final Operation<Void> operation)
        {
            _signOut();
        }
    };

    // To keep track of isCurrentlySubscribed
    private final Signal.Handler<List<PropertyChange<Subscription>>> _subscriptionChangedHandler = new Signal.Handler<List<PropertyChange<Subscription>>>()
    {
        @Override
        public void onDispatch(final List<PropertyChange<Subscription>> changeList)
        {
            for(final PropertyChange<Subscription> change : changeList)
            {
                // Only an endDate change can move the active subscription in or out of the "no end
                // date" state, so other property changes are ignored.
                if(change.getPropertyName().equals("endDate"))
                {
                    refreshIsCurrentlySubscribed();
                }
            }
        }
    };

    // To keep track of isSignedIn
    private final Signal.Handler<Boolean> _authenticationChangedHandler = new Signal.Handler<Boolean>()
    {
        @Override
        public void onDispatch(final Boolean isAuthenticated)
        {
            // The old value is taken as the opposite of the new one. For example, a dispatch of
            // true is reported as isSignedIn changing from false to true.
            _changedSignal.dispatch(PropertyChange.createList(LibraryModel.this, "isSignedIn", !isAuthenticated, isAuthenticated));
        }
    };

    @Inject
    PersistenceManager _persistenceManager;

    @Inject
    OperationFactory _operationFactory;

    @Inject
    BackgroundExecutor _executor;

    @Inject
    SignalFactory _signalFactory;

    @Inject
    FolioFactory _folioFactory;

    @Inject
    AssetUtils _assetUtils;

    @Inject
    SettingsService _settingsService;

    /**
     * Identity is what counts: validateKey uses ==, so only this exact instance passes. It is
     * replaced on every completion of a state-changing operation.
     */
    protected ModificationKey _modificationKey = new ModificationKey();

    /**
     * All registered operations keyed by id, state-changing or not. Entries are added in
     * registerOperation and removed in operationComplete.
     */
    protected final SignalingHashMap<String, Operation<?>> _currentOperations = new SignalingHashMap<String, Operation<?>>();

    /**
     * Non-null while a state-changing operation runs. update, signIn, signOut and subscribe start
     * nothing new while it is set.
     */
    protected Operation<?> _currentStateChangingOperation = null;

    /**
     * Flag and lock in one: callers synchronize on the AtomicBoolean so only one thread runs the
     * first load. The flag is reset to false when a load fails, so a later call retries.
     */
    private AtomicBoolean _haveLoadedFolios = new AtomicBoolean(false);

    protected AtomicBoolean _haveLoadedSubscriptions = new AtomicBoolean(false);

    private final SignalingHashMap<String, Folio> _folios = new SignalingHashMap<String, Folio>();

    private final SignalingHashMap<Subscription.SubscriptionHashKey, Subscription> _subscriptions = new SignalingHashMap<Subscription.SubscriptionHashKey, Subscription>();

    private String _serverLastModifiedDate = null;

    /**
     * The first subscription found with a null end date. This model listens to its changed signal
     * for as long as it stays active.
     */
    private Subscription _activeSubscription = null;

    private final SignalFactory.SignalImpl<List<PropertyChange<LibraryModel>>> _changedSignal;

    final AuthenticationProvider _authenticationProvider;

    @Inject
    public LibraryModel(final SignalFactory signalFactory, AuthenticationProvider authenticationProvider)
    {
        // The signal is created from the constructor parameter because the injected _signalFactory
        // field is still null at this point.
        _changedSignal = signalFactory.createSignal();
        _authenticationProvider = authenticationProvider;
        // Watch the authentication provider for sign-in changes
        _authenticationProvider.getAuthenticationChangedSignal().add(_authenticationChangedHandler);
    }

    public SignalingMap<String, Folio> getFolios()
    {
        SignalingHashMap<String, Folio> result = null;

        try
        {
            result = _getFolios();
        }
        catch(SQLException e)
        {
            DpsLog.e(DpsLogCategory.DATABASE, e, "There was a problem accessing the Database");
            // Falls back to the map in whatever state it is in, possibly empty, so callers never
            // get null.
            result = _folios;
        }

        return result;
    }

    private SignalingHashMap<String, Folio> _getFolios() throws SQLException
    {
        synchronized(_haveLoadedFolios)
        {
            // getAndSet marks the load as done before it runs. A nested call on the same thread,
            // for example through a reentrant lock, sees true and returns the map as it stands
            // instead of loading again.
            if(!_haveLoadedFolios.getAndSet(true))
            {
                try
                {
                    // The model's own monitor is held while filling the map, so writes from
                    // addFolios or removeFolios cannot interleave with the load.
                    synchronized(this)
                    {
                        for(Folio folio : Folio.getDao())
                        {
                            _folios.put(folio.getId(), folio);
                        }
                    }
                }
                catch(SQLException e)
                {
                    // Clears the flag so the next call tries the DAO again. Folios read before the
                    // failure stay in the map.
                    _haveLoadedFolios.set(false);
                    DpsLog.e(DpsLogCategory.DATABASE, e, "There was a problem accessing the Database");
                }
            }
        }

        return _folios;
    }

    public SignalingMap<Subscription.SubscriptionHashKey, Subscription> getSubscriptions()
    {
        return _getSubscriptions();
    }

    private SignalingHashMap<Subscription.SubscriptionHashKey, Subscription> _getSubscriptions()
    {
        synchronized(_haveLoadedSubscriptions)
        {
            if(!_haveLoadedSubscriptions.getAndSet(true))
            {
                try
                {
                    synchronized (this)
                    {
                        for (Subscription subscription : Subscription.getDao())
                        {
                            _subscriptions.put((Subscription.SubscriptionHashKey) subscription.getHashKey(), subscription);
                        }

                        // Runs while the subscriptions lock is still held and the flag is already
                        // true, so its own _getSubscriptions call returns the map just filled
                        // instead of loading again.
                        refreshIsCurrentlySubscribed();
                    }
                }
                catch (SQLException e)
                {
                    // A failed load is retried on the next access. Subscriptions read before the
                    // failure stay in the map.
                    _haveLoadedSubscriptions.set(false);
                    DpsLog.e(DpsLogCategory.DATABASE, e, "There was a problem accessing the Database");
                }

            }
        }

        return _subscriptions;
    }

    public Signal<List<PropertyChange<LibraryModel>>> getChangedSignal()
    {
        return _changedSignal;
    }

    public void addFolios(final ModificationKey modificationKey, final List<Folio> folioList)
    {
        // Only the model's current key passes. A key from an operation that has already completed
        // throws.
        if(validateKey(modificationKey))
        {
            try
            {
                // Building a plain map first means that when two folios in the list share an id,
                // the later one wins before anything reaches the signaling map.
                final Map<String, Folio> folioMap = new HashMap<String, Folio>();

                for(Folio folio : folioList)
                {
                    folioMap.put(folio.getId(), folio);
                }

                // Forces the lazy load first, so new folios are merged into what is stored rather
                // than replaced by it on a later first load.
                final SignalingHashMap<String, Folio> targetFolios = _getFolios();

                synchronized(this)
                {
                    targetFolios.putAll(folioMap);
                }
            }
            catch(SQLException e)
            {
                DpsLog.e(DpsLogCategory.DATABASE, e, "There was a problem accessing the Database");
            }
        }
        else
        {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }
    }

    public void removeFolios(final ModificationKey modificationKey, final List<Folio> folioList)
    {
        // Accepts either the model's key or, failing that, a key that every listed folio accepts.
        // With the wrong key and [a, b] where a accepts but b does not, the loop breaks at b and
        // the call throws. An empty list with the wrong key never enters the loop, so validCall
        // stays false and the call also throws.
        boolean validCall = validateKey(modificationKey);

        // Without the model's key, every folio must accept the key
        if(!validCall)
        {
            for(final Folio folio : folioList)
            {
                validCall = folio.validateKey(modificationKey);
                if(!validCall)
                {
                    break;
                }
            }
        }

        if(validCall)
        {
            try
            {
                final List<String> idsToRemove = new ArrayList<String>();

                for (Folio folio : folioList)
                {
                    idsToRemove.add(folio.getId());
                }

                final SignalingHashMap<String, Folio> targetFolios = _getFolios();

                synchronized(this)
                {
                    // Removal is by id, so a folio instance that differs from the stored one but
                    // has the same id is still removed.
                    targetFolios.removeAll(idsToRemove);
                }
            }
            catch(SQLException e)
            {
                DpsLog.e(DpsLogCategory.DATABASE, e, "There was a problem accessing the Database");
            }
        }
        else
        {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }
    }

    public void addSubscriptions(final ModificationKey modificationKey, final List<Subscription> subscriptionList)
    {
        if(validateKey(modificationKey))
        {
            final Map<Subscription.SubscriptionHashKey, Subscription> subscriptionMap = new HashMap<Subscription.SubscriptionHashKey, Subscription>();

            for(Subscription subscription : subscriptionList)
            {
                // Subscriptions with equal hash keys collapse to one entry, and the last one in
                // the list wins.
                subscriptionMap.put((Subscription.SubscriptionHashKey) subscription.getHashKey(), subscription);
            }

            final SignalingHashMap<Subscription.SubscriptionHashKey, Subscription> targetSubscriptions = _getSubscriptions();

            synchronized(this)
            {
                targetSubscriptions.putAll(subscriptionMap);

                // Runs after the merge so an added subscription with no end date can become the
                // active one and fire an isCurrentlySubscribed change.
                refreshIsCurrentlySubscribed();
            }
        }
        else
        {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }
    }

    public void removeSubscriptions(final ModificationKey modificationKey, final List<Subscription> subscriptionList)
    {
        if(validateKey(modificationKey))
        {
            final List<Subscription.SubscriptionHashKey> idsToRemove = new ArrayList<Subscription.SubscriptionHashKey>();

            for(Subscription subscription : subscriptionList)
            {
                idsToRemove.add((Subscription.SubscriptionHashKey) subscription.getHashKey());
            }

            final SignalingHashMap<Subscription.SubscriptionHashKey, Subscription> targetSubscriptions = _getSubscriptions();

            synchronized(this)
            {
                targetSubscriptions.removeAll(idsToRemove);

                // If the active subscription was removed, the recheck finds no open-ended
                // subscription and clears it, or picks another remaining one.
                refreshIsCurrentlySubscribed();
            }
        }
        else
        {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }
    }

    public LibraryUpdate update()
    {
        LibraryUpdate operation = null;

        final Operation<?> currentStateChangingOperation = getCurrentStateChangingOperation();
        // Returns null without starting anything while another state-changing operation is in
        // place. Callers must handle null.
        if(currentStateChangingOperation == null)
        {
            operation = _operationFactory.createUpdate(this);

            try
            {
                operation.start(_executor);
            }
            catch (Operation.DoubleStartException e)
            {
                // A failed start yields null, the same result as being refused, so the caller
                // cannot tell the two apart.
                operation = null;

                DpsLog.w(DpsLogCategory.MODEL, e, "Unexpected double start");
            }
        }

        return operation;
    }

    public SignIn signIn(final String username, final String password)
    {
        SignIn operation = null;

        final Operation<?> currentStateChangingOperation = getCurrentStateChangingOperation();
        if(currentStateChangingOperation == null)
        {
            // The third argument is passed as null here. signIn takes no further parameter that
            // could supply it.
            operation = _operationFactory.createSignIn(username, password, null);

            try
            {
                operation.start(_executor);
            }
            catch (Operation.DoubleStartException e)
            {
                operation = null;

                DpsLog.w(DpsLogCategory.MODEL, e, "Unexpected double start");
            }
        }

        return operation;
    }

    public SignOut signOut()
    {
        SignOut operation = null;

        final Operation<?> currentStateChangingOperation = getCurrentStateChangingOperation();
        if(currentStateChangingOperation == null)
        {
            operation = _signOut();
        }
        else
        {
            // Only a running update is cancelled to make room. Any other state-changing operation
            // leaves this call with no effect. In both cases null is returned, because the
            // sign-out, if any, is started later by _chainedSignOutHandler.
            if(currentStateChangingOperation instanceof LibraryUpdate)
            {
                ((LibraryUpdate) currentStateChangingOperation).getRemovedSignal().addOnce(_chainedSignOutHandler);
                currentStateChangingOperation.cancel();
            }
        }

        return operation;
    }

    private SignOut _signOut()
    {
        SignOut operation = null;

        // Rechecked here because this path is also reached from _chainedSignOutHandler. If another
        // state-changing operation got in first, no sign-out is started.
        final Operation<?> currentStateChangingOperation = getCurrentStateChangingOperation();
        if(currentStateChangingOperation == null)
        {
            operation = _operationFactory.createSignOut();

            try
            {
                operation.start(_executor);
            }
            catch (Operation.DoubleStartException e)
            {
                operation = null;

                DpsLog.w(DpsLogCategory.MODEL, e, "Unexpected double start");
            }
        }

        return operation;
    }

    public Subscribe subscribe(final String openBoxToken, final PurchasingService.PurchaseResponse purchaseResponse)
    {
        Subscribe operation = null;

        final Operation<?> currentStateChangingOperation = getCurrentStateChangingOperation();
        if(currentStateChangingOperation == null)
        {
            operation = _operationFactory.createSubscribe(this, openBoxToken, purchaseResponse);

            try
            {
                operation.start(_executor);
            }
            catch (Operation.DoubleStartException e)
            {
                DpsLog.w(DpsLogCategory.MODEL, e, "Unexpected double start");
            }
        }

        return operation;
    }

    public synchronized boolean validateKey(final ModificationKey modificationKey)
    {
        // A reference comparison, so a null key or an equal but different instance fails.
        return modificationKey == _modificationKey;
    }

    public synchronized Operation<?> getCurrentStateChangingOperation()
    {
        return _currentStateChangingOperation;
    }

    @Override
    public synchronized void registerOperation(final Operation<?> operation)
    {
        List<PropertyChange<LibraryModel>> changeList = null;

        // A state changing Operation receives the ModKey that is currently in place
        if(operation.isStateChanging())
        {
            // Enforces the one-state-changing-operation rule. The check in update, signIn, signOut
            // and subscribe happens before start, so this is where a second registration is
            // actually refused.
            if(_currentStateChangingOperation != null)
            {
                throw new IllegalArgumentException("Cannot add a StateChanging Operation when one already exists");
            }

            _currentStateChangingOperation = operation;

            // The operation gets the current key, which will fail validateKey once this operation
            // completes and the key is replaced.
            operation.provideKey(_modificationKey);

            changeList = PropertyChange.createList(this, "currentStateChangingOperation", null, _currentStateChangingOperation);
        }

        _currentOperations.put(operation.getId(), operation);

        if(changeList != null)
        {
            // Dispatched while this lock is held, so listeners run on the registering thread
            // inside the monitor.
            _changedSignal.dispatch(changeList);
        }
    }

    @Override
    public synchronized void operationComplete(final Operation<?> operation)
    {
        _currentOperations.remove(operation.getId());

        // Only the registered state-changing operation clears the slot. Non-state-changing
        // operations only leave _currentOperations.
        if(_currentStateChangingOperation == operation)
        {
            _currentStateChangingOperation = null;

            // A fresh key invalidates the one the finished operation holds, so it can no longer
            // modify folios, subscriptions or the last-modified date.
            _modificationKey = new ModificationKey();

            final List<PropertyChange<LibraryModel>> changes = PropertyChange.createList(this, "currentStateChangingOperation", operation, null);

            _changedSignal.dispatch(changes);
        }
    }

    public synchronized String getServerLastModifiedDate()
    {
        return _serverLastModifiedDate;
    }

    public void setServerLastModifiedDate(final ModificationKey modificationKey, final String serverLastModifiedDate)
    {
        // The key check and the write each take the monitor separately, so a completion that
        // replaces the key in between does not stop this write.
        if(validateKey(modificationKey))
        {
            synchronized(this)
            {
                _serverLastModifiedDate = serverLastModifiedDate;
            }
        }
        else
        {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }
    }

    public boolean isSignedIn()
    {
        return _authenticationProvider.isAuthenticated();
    }

    public boolean isCurrentlySubscribed()
    {
        // Triggers the lazy load, which also runs the active-subscription scan, so the answer
        // below reflects the stored subscriptions.
        if(!_haveLoadedSubscriptions.get())
        {
            _getSubscriptions();
        }

        return (_activeSubscription != null);
    }

    private void refreshIsCurrentlySubscribed()
    {
        // Get the subscriptions, if we haven't already (will be synchronized, reentrant)
        final SignalingHashMap<Subscription.SubscriptionHashKey, Subscription> subscriptions = _getSubscriptions();

        boolean isCurrentlySubscribed = false, changed = false;

        synchronized(this)
        {
            // Linear search!
            // TODO - This should be moved to the database? Probably not, maybe only duration of subscriptions is interesting

            for (final Subscription subscription : subscriptions.values())
            {
                // The first subscription with no end date wins. Iteration order of the map decides
                // which one when there are several.
                if (subscription.getEndDate() == null)
                {
                    // Moves the endDate listener from the old active subscription to the new one,
                    // so only the current one can trigger a recheck.
                    if (_activeSubscription != subscription)
                    {
                        if (_activeSubscription != null)
                        {
                            _activeSubscription.getChangedSignal().remove(_subscriptionChangedHandler);
                        }
                        _activeSubscription = subscription;
                        _activeSubscription.getChangedSignal().add(_subscriptionChangedHandler);
                        changed = true;
                    }

                    isCurrentlySubscribed = true;

                    break;
                }
            }

            // No open-ended subscription remains, so the old active one is dropped. Its listener
            // stays attached, and a later endDate change on it still triggers a recheck.
            if (!isCurrentlySubscribed && _activeSubscription != null)
            {
                _activeSubscription = null;
                changed = true;
            }
        }

        if(changed)
        {
            // As with isSignedIn, the old value is taken as the opposite of the new one. Switching
            // from one open-ended subscription to another also sets changed, and is reported as a
            // false-to-true change.
            final List<PropertyChange<LibraryModel>> changeList = PropertyChange.createList(this, "isCurrentlySubscribed", !isCurrentlySubscribed, isCurrentlySubscribed);

            _changedSignal.dispatch(changeList);
        }
    }

    public void persist()
    {
        try
        {
            // Subscriptions are written before folios, and both lazy loads run first. A
            // SQLException from any single persist call stops the rest of the loop.
            for(Subscription subscription : _getSubscriptions().values())
            {
                subscription.persist();
            }

            for(Folio folio : _getFolios().values())
            {
                folio.persist();
            }
        }
        catch(SQLException e)
        {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Error when trying to persist LibraryModel state to database");
        }
    }
}
