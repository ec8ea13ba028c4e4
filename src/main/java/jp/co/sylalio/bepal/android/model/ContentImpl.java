package jp.co.sylalio.bepal.android.model;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;

import jp.co.sylalio.bepal.android.MainApplication;
import jp.co.sylalio.bepal.android.debug.log.DpsLog;
import jp.co.sylalio.bepal.android.debug.log.DpsLogCategory;
import jp.co.sylalio.bepal.android.library.operation.Operation;
import jp.co.sylalio.bepal.android.persistence.ModelObjectCache;
import jp.co.sylalio.bepal.android.persistence.PersistenceManager;
import jp.co.sylalio.bepal.android.persistence.PostConstruct;
import jp.co.sylalio.bepal.android.signal.Signal;
import jp.co.sylalio.bepal.android.signal.SignalFactory;
import jp.co.sylalio.bepal.android.signal.collection.SignalingHashMap;
import jp.co.sylalio.bepal.android.signal.collection.SignalingMap;
import jp.co.sylalio.bepal.android.utils.ModificationKey;
import jp.co.sylalio.bepal.android.utils.concurrent.BackgroundExecutor;

/**
 * Base class for our models that support the concept of persisting
 * values asynchronously
 * 
 */
public abstract class ContentImpl<T> implements Content<T>, PostConstruct {
	/**
	 * Sentinel passed to the public constructor so a deliberate new instance can be told apart
	 * from one ORMLite builds through the no-arg constructor.
	 */
	public static final NewInstanceKey NEW_INSTANCE = new NewInstanceKey();
	
	@Inject PersistenceManager _persistenceManager;
	@Inject SignalFactory _signalFactory;
	@Inject BackgroundExecutor _executor;
	
	protected ModificationKey modificationKey = new ModificationKey();
	
	protected final ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();

    /**
     * This lock is used to protect local RAM state of properties that are
     * persisted to disk.
     */
	protected final Lock _readLock = _lock.readLock();
	protected final Lock _writeLock = _lock.writeLock();
	
	/**
	 * These will be created with a SignalingHashMap so all interested parties can
	 * observe changes to this and act accordingly.
	 */
	protected final SignalingHashMap<String, Operation<?>> _currentOperations = new SignalingHashMap<String, Operation<?>>();
    @DatabaseField(columnName = "currentServerVersion")
	protected int _currentServerVersion = -1;
    @DatabaseField(columnName = "installedVersion")
	protected int _installedVersion = -1;
    @DatabaseField(columnName = "isInstalled")
	protected boolean _isInstalled = false;

    /**
     * Has the local instance been assigned its current operations
     */
    private AtomicBoolean _haveLoadedCurrentStateChangingOperation = new AtomicBoolean(false);

    /**
     * This is the potentially old, proxy representation of the current state
     * changing operation. _getCurrentStateChangingOperation will rehydrate this
     * instance as needed to ensure it's current.
     */
    @DatabaseField(columnName = "currentStateChangingOperation", foreign = true)
	protected Operation<?> _currentStateChangingOperation = null;

    @DatabaseField(columnName = "tempFile", dataType = DataType.SERIALIZABLE)
    protected  File _tempFile = null;
	
	// This root directory under which files for this content will be stored
    @DatabaseField(columnName = "localRoot", dataType = DataType.SERIALIZABLE)
    protected File _root = null;

    /**
     * True means memory matches the stored row and persist() has nothing to write. Every state
     * change clears it.
     */
    protected final AtomicBoolean _persisted = new AtomicBoolean(false);
    /**
     * Once set by unpersist(), persist() never writes this object again.
     */
    protected final AtomicBoolean _unpersisted = new AtomicBoolean(false);

    @DatabaseField(columnName = "localStorageId", id = true)
	protected String _localStorageId;
	
	protected SignalFactory.SignalImpl<List<PropertyChange<T>>> _changedSignal;

    private boolean _hasPostConstructed = false;


	/**
	 * Required by ORMLite
	 */
	ContentImpl(){
        // An instance ORMLite loads already matches its row, so it stays clean until a setter
        // changes something.
        _persisted.set(true);
    }
	
	/**
	 * Construct a new instance of our data that we expect to be persisted
	 * to disk.
	 * 
	 * The NewInstanceKey should be the special key that flags this (and not
	 * just ORMLite) constructing our instance.
	 * 
	 * @param word
	 */
	public ContentImpl(NewInstanceKey word){
		// A random UUID becomes the primary key. Only new instances get one; loaded instances take
		// the stored id.
		_localStorageId = UUID.randomUUID().toString();

        // When this initially gets created we know this value isn't yet
        // set
        _haveLoadedCurrentStateChangingOperation.set(true);

        // A new instance has no row yet, so the first persist() must create one.
        _persisted.set(false);
	}

    /**
     * Called after this object has been constructed and injected
     */
    @Override
    public void postConstruct(){
        _hasPostConstructed = true;

        // Every change method dispatches on this signal. Calling one before postConstruct throws a
        // NullPointerException.
        _changedSignal = _signalFactory.createSignal();
    }

    /**
     * Informs the implementor to call postConstruct, which for this
     * class will result in hydrating the local instance's signal,
     */
    @Override
    public boolean shouldPostConstruct(){
        // True only until postConstruct has run once.
        return !_hasPostConstructed;
    }

    /**
     * Puts this instance into the DAO cache under its storage id. A failure is only logged, so the
     * caller carries on without the cache entry.
     */
    protected void addToCache(Class<T> type) {
        try{
            ((ModelObjectCache)getInternalDao().getObjectCache()).silentPut(
                    type,
                    _localStorageId,
                    getTyped()
            );
        }
        catch(SQLException e){
            DpsLog.e(
                    DpsLogCategory.DATABASE,
                    e,
                    "The was a problem adding an [%s] to the database cache",
                    this
            );
        }
    }

    /**
     * A mapping of operation ids to operations for operations registered
     * with this object.
     * @return
     */
	public SignalingMap<String, Operation<?>> getCurrentOperations(){
		// The lock only guards reading the reference. Callers get the same shared map and use it
		// outside the lock.
		_readLock.lock();
		try{
			return _currentOperations;
		}
		finally{
			_readLock.unlock();
		}
	}
	
	/**
	 * The current operation that might be changing our internal state.
	 * @return
	 */
	public Operation<?> getCurrentStateChangingOperation(){
        return _getCurrentStateChangingOperation();
	}

    /**
     * After an ORMLite load the field holds a foreign proxy carrying little more than the id. It
     * is replaced by the full operation the first time it is read.
     */
    protected Operation<?> _getCurrentStateChangingOperation(){
        // Loading the state changing operation requires accessing the database,
        // so it is only done once and outside of the read/write lock.
        synchronized(_haveLoadedCurrentStateChangingOperation){
            // The flag is set before the load runs, so a load that fails or finds nothing is never
            // retried. If the lookup returns null, the field becomes null and new state-changing
            // operations are allowed again.
            if(!_haveLoadedCurrentStateChangingOperation.getAndSet(true) &&
                _currentStateChangingOperation != null
            ){
                try {
                    _currentStateChangingOperation = Operation.getOperationById(
                            this,
                            _currentStateChangingOperation.getId()
                    );

                    if(_currentStateChangingOperation != null){
                        _currentStateChangingOperation.setOwner(this);

                        _currentOperations.put(
                                _currentStateChangingOperation.getId(),
                                _currentStateChangingOperation
                        );
                    }
                }
                catch(SQLException e){
                    DpsLog.e(
                            DpsLogCategory.DATABASE,
                            e,
                            "Unable to load [%s] from the database",
                            this
                    );
                }
            }
        }

        // registerOperation calls this while holding the write lock. A ReentrantReadWriteLock lets
        // the write holder also take the read lock, so this does not deadlock.
        _readLock.lock();
        try{
            return _currentStateChangingOperation;
        }
        finally{
            _readLock.unlock();
        }
    }

    @Override
	public void registerOperation(Operation<?> operation) {
        // Stays null unless the current state-changing operation actually changes. Only then are
        // listeners signalled and a background write started.
        List<PropertyChange<T>> changes = null;
        _writeLock.lock();
        Queue<Object> oldValues = null;
        try{
            // We will need to inform if we're can download state has
            // changed
            oldValues = getCalculatedPropertyValues();

            if(operation.isStateChanging()){
                Operation<?> currentOperation = _getCurrentStateChangingOperation();

                // Check to see whether we'll allow this to assume current state
                // changing operation status
                if(
                    currentOperation != null &&
                    !currentOperation.equals(operation) &&
                    !currentOperation.getId().equals(operation.getId())
                ){
                    throw new IllegalArgumentException(
                            "Cannot add a StateChanging Operation when one already exists"
                    );
                }

                // Reference comparison. Registering the same instance again leaves the state clean
                // and sends no signal.
                if(_getCurrentStateChangingOperation() != operation){
                    _currentStateChangingOperation = operation;

                    _persisted.set(false);

                    changes = PropertyChange
                                .createList(
                                    getTyped(),
                                    "currentStateChangingOperation",
                                    null,
                                    _getCurrentStateChangingOperation()
                                );
                }
                // Gives the operation the current key so it can call the key-checked setters.
                operation.provideKey(modificationKey);

                if(changes != null){
                    // The background persist() needs the read lock, so it waits until this method
                    // releases the write lock.
                    backgroundPersist();
                }
            }
            _currentOperations.put(operation.getId(), operation);
        }
        finally{
            _writeLock.unlock();
            if(changes != null){
                // Computed after unlocking because the can* getters take the read lock and may
                // load from the database.
                changes.addAll(getCalculatedChanges(oldValues));
                _changedSignal.dispatch(changes);
            }
        }

	}

    private void backgroundPersist(){
        FutureTask task = new FutureTask(
            new Runnable(){
                @Override
                public void run() {
                    try{
                        persist();
                    }
                    catch(SQLException e){
                        DpsLog.e(
                                DpsLogCategory.DATABASE,
                                e,
                                "Unable to persist content [%s]",
                                ContentImpl.this
                        );
                    }
                }
            },
            null
        );

        _executor.execute(task);
    }
	
	@Override
	public void operationComplete(Operation<?> operation) {
        List<PropertyChange<T>> changes = null;
        _writeLock.lock();
        Queue<Object> oldValues = null;
        try{
            // We will need to compare these so we can detect any changes
            // to the can values
            oldValues = getCalculatedPropertyValues();

            _currentOperations.remove(operation.getId());

            // Reference comparison. Only the exact registered instance clears the state-changing
            // slot.
            if(operation == _getCurrentStateChangingOperation()){
                _currentStateChangingOperation = null;
                _persisted.set(false);

                // Replacing the key stops the finished operation's key from working. Later setter
                // calls with it throw IllegalArgumentException.
                modificationKey = new ModificationKey();

                changes = PropertyChange
                        .createList(
                            getTyped(),
                            "currentStateChangingOperation",
                            operation,
                            null
                        );
            }
        }
        finally{
            _writeLock.unlock();
            if(changes != null){
                changes.addAll(getCalculatedChanges(oldValues));
                _changedSignal.dispatch(changes);
            }
        }

        // Runs synchronously on the calling thread. It does nothing when no change is pending.
        try {
            persist();
        }
        catch(SQLException e){
            DpsLog.e(
                    DpsLogCategory.DATABASE,
                    e,
                    "Unable to persist content [%s]",
                    this
            );
        }

	}
	
	public int getCurrentServerVersion(){
		_readLock.lock();
		try{
			return _currentServerVersion;
		}
		finally{
			_readLock.unlock();
		}
	}

	/**
	 * Sets the server version to -1, which makes canUpdate() false. A change is signalled even if
	 * the version was already -1.
	 */
	public void markForDeletion(ModificationKey key){
		if(!validateKey(key)){
			throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
		}
		
		_writeLock.lock();
		int oldValue = _currentServerVersion;

        Queue<Object> oldValues = null;
        try{
            oldValues = getCalculatedPropertyValues();
            _currentServerVersion = -1;
            _persisted.set(false);
        }
        finally{
            _writeLock.unlock();

            List<PropertyChange<T>> changes = PropertyChange
                    .createList(
                        getTyped(),
                        "currentServerVersion",
                        oldValue,
                        _currentServerVersion
                    );
            changes.addAll(getCalculatedChanges(oldValues));
            _changedSignal.dispatch(changes);
        }

	}
	
	public int getInstalledVersion(){
		_readLock.lock();
		try{
			return _installedVersion;
		}
		finally{
			_readLock.unlock();
		}
	}
	
	/**
	 * Returns a boolean that indicates whether this content is currently
	 * installed.
	 * 
	 * Note this is simply a flag. You should generally not reply on this
	 * value without other supporting information like an error state,
	 * where the file could have been removed, etc
	 * 
	 * @return
	 */
	public boolean isInstalled(){
		_readLock.lock();
		try{
			return _isInstalled;
		}
		finally{
			_readLock.unlock();
		}
	}
	
	/**
	 * Returns whether we can download/install this content
	 * @return
	 */
	public boolean canDownload(){
        // Evaluated before taking the read lock because it does its own locking and may hit the
        // database once.
        boolean isValidState = isNewStateChangingOperationAllowed();
		_readLock.lock();
		try{
            if(isValidState){
	    		// A version of -1 means never installed. Example: not installed, version -1, no
	    		// state-changing operation gives true.
	    		return !_isInstalled && _installedVersion == -1;
            }
            else{
                return false;
            }
		}
		finally{
			_readLock.unlock();
		}
	}
	
	/**
	 * Returns whether we can archive (ie, delete the installation
	 * files this.
	 * 
	 * @return
	 */
	public boolean canArchive(){
        boolean isValidState = isNewStateChangingOperationAllowed();
		_readLock.lock();
		try{
            if(isValidState){
                return _isInstalled;
            }
            else{
                return false;
            }
		}
		finally{
			_readLock.unlock();
		}
	}
	
	/**
	 * Returns whether we can update local installation files to
	 * the server's files.
	 * 
	 * @return
	 */
	public boolean canUpdate(){
        boolean isValidState = isNewStateChangingOperationAllowed();
        _readLock.lock();
		try{
            if(isValidState){
	    	    // Example: installed 3 and server 5 gives true. Installed 5 and server 5 gives
	    	    // false. A server version of -1 also gives false.
	    	    return _installedVersion > -1 &&
		    	    	_currentServerVersion != -1 &&
			        	_installedVersion != _currentServerVersion;
            }
            else{
                return false;
            }
		}
		finally{
			_readLock.unlock();
		}
	}
	
	// Setters for the in memory representation of folio data
	// Note that in most cases the persisted equivalent
	// will need to be marked as dirty and worked on in the
	// background. The implementing class is responsible for
	// doing this.
	// All of these require that you have the modification key
	// in order to survive
	
	public void setInstalledVersion(ModificationKey key, int version){
		if(!validateKey(key)){
			throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
		}

        // Stays empty when the version is unchanged, so nothing is dispatched.
        List<PropertyChange<T>> changes = new ArrayList<PropertyChange<T>>();
		_writeLock.lock();
		try {
            if(_installedVersion != version){

                Queue<Object> oldValues = getCalculatedPropertyValues();

                changes.add(
                        new PropertyChange(
                                this,
                                "installedVersion",
                                _installedVersion,
                                version)
                );
                _installedVersion = version;
                _persisted.set(false);

                changes.addAll(getCalculatedChanges(oldValues));
            }
		}
        finally{
            _writeLock.unlock();
            if(changes.size() > 0){
                _changedSignal.dispatch(changes);
            }
        }
	}
	
	public void setInstalled(ModificationKey key, boolean installed){
		if(!validateKey(key)){
			throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
		}

        if(_isInstalled != installed) {
            List<PropertyChange<T>> changes = new ArrayList<PropertyChange<T>>();

            Queue<Object> oldValues = getCalculatedPropertyValues();

            changes.add(
                    new PropertyChange(
                            this,
                            "isInstalled",
                            _isInstalled,
                            installed)
            );

            _writeLock.lock();
            try {
                _isInstalled = installed;
                _persisted.set(false);
            } finally {
                _writeLock.unlock();
                changes.addAll(getCalculatedChanges(oldValues));
                if(changes.size() > 0){
                    _changedSignal.dispatch(changes);
                }
            }
        }
	}

    /**
     * Returns a temporary File object used for writing to and
     * serializing during downloads. A new one is created in the cache
     * directory when none exists yet.
     * @param key
     */
    public File getTempFile(ModificationKey key)
            throws IOException{
        _writeLock.lock();
        try {
            // Unlike the setters, the key check here runs inside the write lock.
            if(!validateKey(key)){
                throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
            }
            // A new file is also created if the old one was removed from disk. Its new path must
            // then be saved, so the dirty flag is set.
            if (_tempFile == null || !_tempFile.exists()) {
                // Note that this temp_file will not be deleted on exit, meaning
                // that you will have be be able to find the file again in the event
                // of processing errors, etc.
                File cacheDir = MainApplication.getAppContext().getCacheDir();
                // The storage id is used as the name prefix. A UUID easily meets createTempFile's
                // minimum prefix length of three characters.
                _tempFile = File.createTempFile(_localStorageId, "temp_folio", cacheDir);

                _persisted.set(false);
            }
            return _tempFile;
        }
        finally{
            _writeLock.unlock();
        }
    }

    public File getRoot(){
        // Takes the write lock rather than the read lock because the first call assigns and
        // dirties _root.
        _writeLock.lock();
        try{
            if(_root == null){
                File directory = MainApplication.getAppContext().getExternalFilesDir(null);

                // Each content gets its own folder under the app's external files directory, named
                // by its storage id.
                _root = new File(directory, getLocalStorageId());

                _persisted.set(false);
            }

            return _root;
        }
        finally{
            _writeLock.unlock();
        }
    }

	@Override
	public String getLocalStorageId() {
		_readLock.lock();
		try{
			return _localStorageId;
		}
		finally{
			_readLock.unlock();
		}
	}

    public Signal<List<PropertyChange<T>>> getChangedSignal(){
        return _changedSignal;
    }

    /**
     * Indicates whether we are in a valid State for having a new state changing
     * operation an assigned.
     */
    public boolean isNewStateChangingOperationAllowed(){
        return _getCurrentStateChangingOperation() == null;
    }

    /**
     * The order is fixed: canDownload, canArchive, canUpdate. getCalculatedChanges consumes the
     * values in exactly this order.
     */
    protected Queue<Object> getCalculatedPropertyValues(){
        Queue<Object> oldValues = new LinkedList<Object>();
        oldValues.add(canDownload());
        oldValues.add(canArchive());
        oldValues.add(canUpdate());

        return oldValues;
    }

    protected List<PropertyChange<T>> getCalculatedChanges(Queue<Object> oldValues){
        List<PropertyChange<T>> changes = new ArrayList<PropertyChange<T>>();

        // The first value is 'canDownload'
        // The second value is 'canArchive'
        // The third value is 'canUpdate'
        if(oldValues.peek() == null){
            throw new IllegalArgumentException("The provided oldValues appears to be malformed");
        }
        Object value = oldValues.remove();
        // A null old value counts as false.
        if(safeAssign((Boolean)value) != canDownload()){
            changes.add(
                    new PropertyChange<T>(
                            getTyped(),
                            "canDownload",
                            value,
                            canDownload()
                    )
            );
        }

        if(oldValues.peek() == null){
            throw new IllegalArgumentException("The provided oldValues appears to be malformed");
        }
        value = oldValues.remove();
        if(safeAssign((Boolean)value) != canArchive()){
            changes.add(
                    new PropertyChange<T>(
                            getTyped(),
                            "canArchive",
                            value,
                            canArchive()
                    )
            );
        }

        if(oldValues.peek() == null){
            throw new IllegalArgumentException("The provided oldValues appears to be malformed");
        }
        value = oldValues.remove();
        if(safeAssign((Boolean)value) != canUpdate()){
            changes.add(
                    new PropertyChange<T>(
                            getTyped(),
                            "canUpdate",
                            value,
                            canUpdate()
                    )
            );
        }

        return changes;
    }

    /**
     * Safely reduces Boolean to boolean value. Null is interpreted
     * as false
     * @param value
     * @return
     */
    protected boolean safeAssign(Boolean value){
        return value != null ? value : Boolean.FALSE;
    }
    protected int safeAssign(Integer value){
        // A null Integer or Long maps to -1, the same "unset" value the version fields use.
        return value != null ? value : Integer.valueOf(-1);
    }
    protected long safeAssign(Long value){
        return value != null ? value : Long.valueOf(-1);
    }

	/**
	 * Returns the new value and records a change when it is set and differs from the old one.
	 */
	protected <V> V change(List<PropertyChange<T>> changes, String name, V oldValue, V newValue){
		if(newValue != null && !newValue.equals(oldValue)){
			changes.add(new PropertyChange<T>(getTyped(), name, oldValue, newValue));
			return newValue;
		}
		return oldValue;
	}

	/**
	 * Identity comparison. Only the exact current key instance passes, and a key that has been
	 * replaced always fails.
	 */
	public boolean validateKey(ModificationKey key){
		// This does not lock the provided key.
		_readLock.lock();
		try{
			return key == modificationKey;
		}
		finally{
			_readLock.unlock();
		}
	}

    /**
     * By the definition of this class this this instance MUST
     * be of the generic type, but since that can't be guaranteed
     * at compile time this cast is performed for clarity
     *
     * @return
     */
    private T getTyped(){
        return (T)this;
    }

    public void persist()
            throws SQLException{
        _readLock.lock();
        try{
            // The flag is set before writing. If createOrUpdate throws, the object is marked dirty
            // again so a later persist() retries the write. The read lock lets persists
            // overlap each other but not writers.
            if(!_persisted.getAndSet(true) && !_unpersisted.get()){
                try{
                    getInternalDao().createOrUpdate(getTyped());
                }
                catch(SQLException e){
                    _persisted.set(false);
                    throw e;
                }
            }
        }
        finally{
            _readLock.unlock();
        }
    }

    /**
     * Remove this object from persistence, but leave in memory associations in
     * tact
     * @throws SQLException
     */
    public void unpersist()
            throws SQLException{
        _writeLock.lock();
        try{
            // The row is deleted at most once. Marking the object persisted makes later persist()
            // calls skip it.
            if(!_unpersisted.getAndSet(true)){
                getInternalDao().delete(getTyped());
                _persisted.set(true);
            }
        }
        finally{
            _writeLock.unlock();
        }
    }

    /**
     * The subclass supplies a DAO keyed by the string storage id.
     */
    protected abstract Dao<T,String> getInternalDao()
            throws SQLException;

    /**
	 * Special word that signifies that we're being instantiated indirectly
	 * with intent of being persisted.
	 * 
	 *
	 */
	protected static class NewInstanceKey{
	}

}
