package jp.co.sylalio.bepal.android.library.operation;

import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;
import javax.inject.Singleton;

import jp.co.sylalio.bepal.android.debug.log.DpsLog;
import jp.co.sylalio.bepal.android.debug.log.DpsLogCategory;
import jp.co.sylalio.bepal.android.signal.collection.SignalingHashMap;
import jp.co.sylalio.bepal.android.signal.collection.SignalingMap;
import jp.co.sylalio.bepal.android.utils.concurrent.BackgroundExecutor;

/**
 * The OperationManager keeps track of the operations that are currently
 * running, keyed by their ID.
 */
@Singleton
public class OperationManager {
	BackgroundExecutor _executor;

	private ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();
	private Lock _readLock = _lock.readLock();
	private Lock _writeLock = _lock.writeLock();

	private SignalingHashMap<String, Operation<?>> _currentOperations = new SignalingHashMap<String, Operation<?>>();

	/**
	 * Holds one pre-generated ID. generateOperationId consumes it and queues the next one, so
	 * exactly one ID is computed ahead.
	 */
	private FutureTask<String> _uuidRequest = null;
	private Callable<String> _uuidCallable = new Callable<String>() {
		@Override
		public String call() throws Exception {
			// Produces "Native-" followed by the 36-character text form of a random UUID.
			return "Native-" + UUID.randomUUID();
		}
	};

	/**
	 * Starts the first ID on the background executor, so the first registration usually finds it
	 * ready.
	 */
	@Inject
	public OperationManager(BackgroundExecutor executor) {
		_executor = executor;
		_uuidRequest = new FutureTask<String>(_uuidCallable);
		_executor.execute(_uuidRequest);
	}

	public SignalingMap<String, Operation<?>> getCurrentOperations() {
		_readLock.lock();
		try {
			return _currentOperations;
		} finally {
			_readLock.unlock();
		}
	}

	/* default, package */void operationComplete(Operation<?> operation) {
		_writeLock.lock();
		try {
			_currentOperations.remove(operation.getId());
		} finally {
			_writeLock.unlock();
		}
	}

	/* default, package */void registerOperation(Operation<?> operation) {
		// The write lock is held while generateOperationId may block on the background task. All
		// replacements of _uuidRequest also happen under this lock.
		_writeLock.lock();
		try {
			// Operations created with an explicit ID keep it; only a null ID is replaced.
			if (operation.getId() == null) {
				try {
					operation.setId(generateOperationId());
				} catch (InterruptedException e) {
					// Failures are logged, and the operation gets an ID generated on this thread.
					Thread.currentThread().interrupt();
					DpsLog.e(DpsLogCategory.OPERATIONS, e, "Unexpected InterruptionException when generating Operation ID");
					operation.setId("Native-" + UUID.randomUUID());
				} catch (ExecutionException e) {
					DpsLog.e(DpsLogCategory.OPERATIONS, e, "Unexpected ExecutionException when generating Operation ID");
					operation.setId("Native-" + UUID.randomUUID());
				}
			}

			_currentOperations.put(operation.getId(), operation);
		} finally {
			_writeLock.unlock();
		}
	}

	/**
	 * Returns a UUID-based operation ID.
	 * 
	 * This may be a blocking operation because we attempt to pre-generate IDs
	 * for better performance in almost all cases.
	 * 
	 * You should never call this from the main thread or from UI code, as that
	 * would potentially cause the UI to freeze.
	 */
	private String generateOperationId() throws InterruptedException, ExecutionException {
		try {
			return _uuidRequest.get();
		} finally {
			// In finally so that a fresh task is queued even when get() throws. A completed
			// FutureTask keeps returning the same value, so without a new task every ID would
			// repeat.
			_uuidRequest = new FutureTask<String>(_uuidCallable);
			_executor.execute(_uuidRequest);
		}
	}
}
