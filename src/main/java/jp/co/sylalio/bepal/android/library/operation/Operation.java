/*
 * Base for long-running, persistable work: a state machine guarded by _stateLock that runs on an
 * Executor and dispatches signals on state, progress, completion and removal. postConstruct must
 * run first to create the signals and register with the OperationManager; setOwner then links the
 * owner. start hands run to the executor, which moves INITIALIZED to ACTIVE, calls doWork, maps
 * the outcome to COMPLETED, SUSPENDED, CANCELLED or FAILED, and calls triggerCompletion. pause,
 * resume, cancel and suspend only change state and wake the worker, so doWork must call
 * checkForInterruption to notice them.
 */
package jp.co.sylalio.bepal.android.library.operation;

import com.j256.ormlite.field.DatabaseField;

import java.sql.SQLException;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

import jp.co.sylalio.bepal.android.ViewerExceptionCode;
import jp.co.sylalio.bepal.android.debug.log.DpsLog;
import jp.co.sylalio.bepal.android.debug.log.DpsLogCategory;
import jp.co.sylalio.bepal.android.library.operation.exceptions.OperationException;
import jp.co.sylalio.bepal.android.model.Folio;
import jp.co.sylalio.bepal.android.model.Section;
import jp.co.sylalio.bepal.android.persistence.PostConstruct;
import jp.co.sylalio.bepal.android.signal.Signal;
import jp.co.sylalio.bepal.android.signal.SignalFactory;
import jp.co.sylalio.bepal.android.utils.ModificationKey;
import jp.co.sylalio.bepal.android.utils.concurrent.BackgroundExecutor;

/**
 * Base class for an Operation.
 * <p>
 * <code>Operation</code>s are used for operations which take a long time to
 * complete, ie. downloading content, updating metadata, etc.
 * </p>
 * <p>
 * Upon calling <code>start()</code>, this Operation's <code>run()</code>
 * method is executed on the given <code>Executor</code>, which calls
 * <code>doWork()</code>. Should the <code>Operation</code> fail, the
 * <code>Throwable</code> is available via <code>getThrowable()</code>.
 * 
 * Pause/resume <code>Operation</code>s using
 * <code>wait()</code>/<code>notify()</code>.
 * <p>
 * <code>Operation</code>s can be cancelled by calling <code>cancel()</code>.
 * <code>Operation</code>s can be suspended (as opposed to cancelled, which is
 * terminal) by calling <code>suspend()</code>. Operations that are not running
 * can be started again by calling <code>resume()</code>.
 */
public class Operation<T> implements PostConstruct, Runnable {

	/**
	 * Thrown by checkForInterruption(true) while paused; because it extends CancellationException,
	 * a catch of CancellationException also catches it.
	 */
	public static class PausedException extends java.util.concurrent.CancellationException {
		private static final long serialVersionUID = 1L;
	}

	/**
	 * run catches this before its superclass CancellationException, so the state becomes SUSPENDED
	 * rather than CANCELLED.
	 */
	public static class SuspensionException extends java.util.concurrent.CancellationException {
		private static final long serialVersionUID = 1L;
	}
	
	public static class DoubleStartException extends Exception {
		private static final long serialVersionUID = 8758051277016709586L;
		public DoubleStartException(String detailMessage) {
			super(detailMessage);
		}
	}
	
	protected OperationOwner _owner;
	private CountDownLatch _latch; // countDown when the operation is done
	/**
	 * Set by start and run and cleared by the first triggerCompletion after a run; resume reads it
	 * to tell whether a worker is running or the operation must be restarted.
	 */
	protected AtomicBoolean _started=new AtomicBoolean(false);
	private boolean _hasPostConstructed=false;
	private SignalFactory.SignalImpl<Operation<T>> _workDoneSignal;
	private SignalFactory.SignalImpl<Operation<T>> _removedSignal;
	private SignalFactory.SignalImpl<Operation<T>> _progressSignal;
	private SignalFactory.SignalImpl<Operation<T>> _stateChangeSignal;
	@DatabaseField(columnName="id", id=true)
	private String _id;
	/**
	 * Guards _state. Code that also takes this object's monitor takes the monitor first and
	 * _stateLock inside it.
	 */
	private Object _stateLock;
	@DatabaseField(columnName="state")
	private OperationState _state;
	@DatabaseField(columnName="isStateChanging")
	private boolean _isStateChanging;
	private Throwable _throwable;
	protected T _progress;
	@DatabaseField(columnName="isCancelable")
	protected boolean _isCancelable;
	@DatabaseField(columnName="isPausable")
	protected boolean _isPausable;
	@DatabaseField(columnName="isDeterminate")
	protected boolean _isDeterminate;
	@DatabaseField(columnName="isFailureTerminal")
	protected boolean _isFailureTerminal;
	protected ModificationKey _key;

	@Inject OperationManager _operationManager;

    @Inject SignalFactory _signalFactory;

    @Inject BackgroundExecutor _executor;

	protected final Object _idLock = new Object();
	protected final Object _throwableLock = new Object();
	protected final Object _progressLock = new Object();
	protected final Object _isFailureTerminalLock = new Object();
	
	/**
	 * This is a convenience method for retrieving an Operation from the database.
	 * @param owner is the associated Folio or Section.
	 * @param id the id of the operation
	 * @return the stored operation, or null if none was found
	 * @throws SQLException
	 */
	public static Operation<?> getOperationById(OperationOwner owner, String id) throws SQLException {
		// Tries each table for the owner's kind in a fixed order and returns the first match, so
		// an id present in two tables resolves to the earlier one. An owner that is neither a
		// Folio nor a Section gets null without any log entry.
		if (owner instanceof Folio) {

			Operation<?> op = FolioDownload.getDao().queryForId(id);
			if (op != null) {
				return op;
			}
			op = FolioUpdate.getDao().queryForId(id);
			if (op != null) {
				return op;
			}
			op = FolioArchive.getDao().queryForId(id);
			if (op != null) {
				return op;
			}
			DpsLog.w(DpsLogCategory.DATABASE, "Unable to load Operation associated with Folio [%s]", id);
		} else if (owner instanceof Section) {
			
			Operation<?> op = SectionDownload.getDao().queryForId(id);
			if (op != null) {
				return op;
			}
			op = SectionUpdate.getDao().queryForId(id);
			if (op != null) {
				return op;
			}
			DpsLog.w(DpsLogCategory.DATABASE, "Unable to load Operation associated with Section [%s]", id);
		}
		return null;
	}
	
	/**
	 * ORMLite builds stored operations through this constructor and then overwrites the persisted
	 * columns, so an operation saved while ACTIVE comes back ACTIVE until postConstruct runs.
	 */
	public Operation() {
		_stateLock = new Object();
			
		//Set up latch
		_latch = new CountDownLatch(1);
			
		_progress = null;
		_throwable = null;
		_state = OperationState.INITIALIZED;

		//Set defaults for capabilities
		_isCancelable = false;
		_isPausable = false;
		_isDeterminate = false;
		_isFailureTerminal = true;
		
		_id = null;
		_key = null;
	}
	
	protected Operation(boolean isStateChanging) {
		// Lets the subclass define whether or not this Operation will change
		// the state of its components.
		this();
		_isStateChanging = isStateChanging;
	}

	@Override
	public void postConstruct() {
		_hasPostConstructed = true;
		
		// An operation that arrives here ACTIVE, such as one restored from the database, has no
		// worker running. It is parked as PAUSED so that resume will restart it.
		if (isActive()) {
			_state = OperationState.PAUSED;
		} //otherwise, nothing to do
		// The signals are created only here. Until then, setState and updateProgress skip
		// dispatching and the signal getters return null.
		_workDoneSignal = _signalFactory.createSignal();
		_removedSignal = _signalFactory.createSignal();
		_progressSignal = _signalFactory.createSignal();
		_stateChangeSignal = _signalFactory.createSignal();
		
		_operationManager.registerOperation(this);
	}
	
	@Override
	public boolean shouldPostConstruct() {
		// Only post-construct once.
		return !_hasPostConstructed;
	}
	
	/**
	 * Sets the owner of this Operation and registers the Operation with it.
	 * A null owner is ignored.
	 * 
	 * @param owner
	 */
	public void setOwner(OperationOwner owner) {
		if (owner != null) {
			_owner = owner;
			_owner.registerOperation(this);
		}
	}
	
	public void start(Executor executor) throws DoubleStartException  {
		// getAndSet makes the check and the mark one atomic step, so two racing calls cannot both
		// submit the operation.
		if (_started.getAndSet(true)) {
			throw new DoubleStartException("An Operation can't be started more than once");
		}
		executor.execute(this);
	}

	@Override
	public void run() {
		Thread thread = Thread.currentThread();
		String threadName = thread.getName();
		thread.setName(this.getClass().getSimpleName()+"@"+Integer.toHexString(this.hashCode()));
		// Marked started here too, so a run invoked directly, without start, still counts as
		// running for resume and triggerCompletion.
		_started.set(true);
		
		try {

		    // This fails when the state is no longer INITIALIZED, for example PAUSED before the
		    // executor reached it, or ACTIVE after resume restarted it. checkForInterruption then
		    // waits out a pause, throws for cancel or suspend, or returns at once for ACTIVE.
		    if (!compareAndSetState(OperationState.INITIALIZED, OperationState.ACTIVE)) {
		    	checkForInterruption();
		    }

			doWork();
			// If doWork returned while paused, the worker waits for resume and retries the
			// transition; a cancel or suspend in the meantime becomes an exception caught below.
			if (!compareAndSetState(OperationState.ACTIVE, OperationState.COMPLETED)) {
				checkForInterruption();
				compareAndSetState(OperationState.ACTIVE, OperationState.COMPLETED);
			}
			
		} catch (SuspensionException e) {
			setState(OperationState.SUSPENDED);
		} catch (CancellationException e) {
			setState(OperationState.CANCELLED);
		} catch (Throwable e) {
			DpsLog.e(DpsLogCategory.OPERATIONS, e);
			synchronized (_throwableLock) {
			    _throwable = e;
			}
			    
			setState(OperationState.FAILED);
			    
			if (isFailureTerminal()) {
				cleanUp();
			}
		}
		try {
			triggerCompletion(false);
		} catch (OperationException e) {
			DpsLog.e(DpsLogCategory.OPERATIONS, e);
		}

		thread.setName(threadName);
	}

	protected void triggerCompletion(boolean force) throws OperationException {
		// Only the first completion after a start counts down the latch and dispatches workDone.
		// Clearing _started also lets resume restart the operation later.
		if (_started.getAndSet(false)) {
			if (_latch.getCount() != 0) {
				_latch.countDown();
			} else {
				//We have screwed up if we try to countDown to zero and run this twice.
				throw new OperationException(ViewerExceptionCode.DOUBLE_COMPLETION, "triggerCompletion has already been called!");
			}
			_workDoneSignal.dispatch(this);
		}
		
		// Detaching is skipped only for a non-forced, non-terminal failure, which stays registered
		// so it can be resumed. _owner must already be set when this runs.
		if (force || getState() != OperationState.FAILED || isFailureTerminal()) {
			_owner.operationComplete(this);
			_operationManager.operationComplete(this);
			_removedSignal.dispatch(this);
		}
	}

	protected void doWork() throws Throwable {
	}

	/**
	 * Synchronized because waitForResume calls wait, which needs this object's monitor. CANCELLED
	 * cleans up and throws CancellationException, and SUSPENDED throws SuspensionException. PAUSED
	 * either throws PausedException or blocks until resume; an InterruptedException during the
	 * block is mapped to cancel or suspend by the current state, and otherwise rethrown.
	 */
	protected synchronized void checkForInterruption(boolean throwOnPause)
			throws InterruptedException {
		if (wasInterrupted()) {
			if (!isPaused()) {
				if (isCancelled()) {
					cleanUp();
					throw new CancellationException();
				} else {
					throw new SuspensionException();
				}
			}
			try {
				if (throwOnPause) {
					throw new PausedException();
				} else {
					waitForResume();
				}
			} catch (InterruptedException e) {
				if (isCancelled()) {
					cleanUp();
					throw new CancellationException();
				} else if (isSuspended()) {
					throw new SuspensionException();
				} else {
					throw e;
				}
			}
		}
	}

	/**
	 * Waits while paused instead of throwing a PausedException.
	 */
	protected void checkForInterruption() throws InterruptedException {
		checkForInterruption(false);
	}

	protected boolean wasInterrupted() {
		synchronized (_stateLock) {
			return _state == OperationState.PAUSED
					|| _state == OperationState.CANCELLED
					|| _state == OperationState.SUSPENDED;
		}
	}

	/**
	 * The caller must hold this object's monitor. The loop rechecks the state after every wake-up,
	 * so spurious wake-ups keep it waiting; a wake-up into CANCELLED or SUSPENDED becomes an
	 * InterruptedException.
	 */
	protected void waitForResume() throws InterruptedException {
		while (getState() == OperationState.PAUSED) {
			wait();
			synchronized (_stateLock) {
				if (_state == OperationState.CANCELLED
						|| _state == OperationState.SUSPENDED) {
					throw new InterruptedException("Operation was halted via cancel or suspend");
				}
			}
		}
	}

	/**
	 * The store and the dispatch happen under one hold of _progressLock, so another update cannot
	 * slip in between them.
	 */
	protected void updateProgress(T progress) {
		synchronized (_progressLock) {
			setProgress(progress);
			if (_progressSignal != null)
				_progressSignal.dispatch(this);
		}
	}
	protected void setProgress(T progress) {
		synchronized (_progressLock) {
			_progress = progress;
		}
	}
	
	protected void cleanUp() {
	}

	/**
	 * setState re-enters _stateLock, so the test and the change cannot interleave with another
	 * state change.
	 */
	public boolean compareAndSetState(OperationState oldValue, OperationState newValue) {
		synchronized (_stateLock) {
		    if (_state.equals(oldValue)) {
		    	setState(newValue);
		        return true;
		    } else {
		    	return false;
		    }
		}
	}

	/**
	 * This only records PAUSED; the worker stops when doWork next calls checkForInterruption. It
	 * returns false for operations that are not pausable and for states other than ACTIVE and
	 * INITIALIZED.
	 */
	public boolean pause() {
		synchronized (_stateLock) {
			if (_state.equals(OperationState.PAUSED)) {
				return true;
			} else if (_isPausable
					&& (_state.equals(OperationState.ACTIVE) || _state.equals(OperationState.INITIALIZED))) {
				setState(OperationState.PAUSED);
			} else {
				return false;
			}
			return true;	
		}

	}

	public boolean resume() {
		boolean resumed = false;
		// Takes this monitor before _stateLock, in the same order as checkForInterruption, so
		// notifyAll wakes a worker blocked in waitForResume.
		synchronized (this) {
			synchronized (_stateLock) {
				if (_state.equals(OperationState.PAUSED)) {
					setState(OperationState.ACTIVE);
					notifyAll();
					resumed = true;
				}
			}
		}
		// With no worker running, the operation is restarted instead. Example: a non-terminal
		// failure leaves it FAILED with _started cleared. Here it becomes ACTIVE and is started on
		// _executor; in run the INITIALIZED check fails, checkForInterruption returns for ACTIVE,
		// and doWork runs again.
		if (!_started.get() && !isCancelled() && getState() != OperationState.COMPLETED) {
			try {
				setState(OperationState.ACTIVE);
				_throwable = null;
				// A fresh latch is needed because the previous run counted the old one down to
				// zero, and triggerCompletion would otherwise throw DOUBLE_COMPLETION.
				_latch = new CountDownLatch(1);
				start(_executor);
				return true;
			} catch (DoubleStartException e) {
				DpsLog.w(DpsLogCategory.OPERATIONS, e, 
						"Tried to start this operation [%s], but it was already started.", this);
			}
		}
		return resumed;
	}

	public boolean cancel() {
		if (_isCancelable) {
			boolean wasFailed = false;
			boolean wasCancelled = false;
			synchronized (_stateLock) {
				wasFailed = _state == OperationState.FAILED;
				wasCancelled = _state == OperationState.CANCELLED;
				setState(OperationState.CANCELLED);
			}
			// If the operation never started or has already failed, no worker will finish it, so
			// cleanup and forced completion happen here; a repeat cancel is skipped. Otherwise the
			// running worker is woken, and its next checkForInterruption throws
			// CancellationException.
			if ((!_started.get() || wasFailed)&& !wasCancelled) {
				cleanUp();
				try {
					triggerCompletion(true); //No worker will complete it, so force completion here.
				} catch (OperationException e) {
					DpsLog.e(DpsLogCategory.OPERATIONS, e);
				}
			}
			else {
				synchronized (this) {
					notifyAll();
				}
			}
		} else {
			return false;
		}
	
		return true;
	}

	public boolean suspend() {
		// Sets SUSPENDED from any state, with no capability check, and always returns true.
		setState(OperationState.SUSPENDED);		
		synchronized (this) {
			notifyAll();
		}
		
		//Force completion on the background executor.
		_executor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					triggerCompletion(true);
				} catch (OperationException e) {
					DpsLog.e(DpsLogCategory.OPERATIONS, e);
				}	
			}
		});
		return true;
	}

	public String getId() {
		synchronized (_idLock) {
			return _id;
		}
	}

	public void setId(String value) {
		synchronized (_idLock) {
			_id = value;
		}
	}

	public OperationOwner getOwner() {
		return _owner;
	}
	
	public OperationState getState() {
		synchronized (_stateLock) {
			return _state;
		}
	}
	/**
	 * Dispatches the state-change signal only when the state really changes and only after
	 * postConstruct has created it; the previous state is returned in every case.
	 */
	protected OperationState setState(OperationState state) {
		synchronized (_stateLock) {
			OperationState oldState = _state;
			if (!_state.equals(state)) {
				_state = state;
				if (_stateChangeSignal != null)
					_stateChangeSignal.dispatch(this);
			} 
			return oldState;
		}
	}

	public boolean isActive() {
		return getState() == OperationState.ACTIVE;
	}
	
	public boolean isCancelled() {
		return getState() == OperationState.CANCELLED;
	}
	
	public boolean isPaused() {
		return getState() == OperationState.PAUSED;
	}
	
	public boolean isSuspended() {
		return getState() == OperationState.SUSPENDED;
	}
	
	public boolean isDone() {	
		// Relies on the declaration order of OperationState: COMPLETED and every state declared
		// after it count as done.
		return getState().compareTo(OperationState.COMPLETED)>=0;
	}

	public boolean isCancelable() {
		return _isCancelable;
	}

	public boolean isPausable() {
		return _isPausable;
	}

	public boolean isDeterminate() {
		return _isDeterminate;
	}

	public boolean isFailureTerminal() {
		synchronized (_isFailureTerminalLock) {
			return _isFailureTerminal;
		}
	}

	public T getProgress() {
		synchronized (_progressLock) {
			return _progress;
		}
	
	}
	public Throwable getThrowable() {
		synchronized (_throwableLock) {
		    return _throwable;
		}
	}

	public boolean isStateChanging() {
		return _isStateChanging;
	}
	public Signal<Operation<T>> getWorkDoneSignal() {
		return _workDoneSignal;
	}
	public Signal<Operation<T>> getStateChangeSignal() {
		return _stateChangeSignal;
	}
	public Signal<Operation<T>> getRemovedSignal() {
		return _removedSignal;
	}
	public Signal<Operation<T>> getProgressSignal() {
		return _progressSignal;
	}
	public void provideKey(ModificationKey key) {
		_key = key;
	}
}
