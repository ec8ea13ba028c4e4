package jp.co.sylalio.bepal.android.utils.concurrent;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;

/**
 * Class for constraining number of concurrent tasks.  Must be able to run at
 * least one task.
 */
public class TaskScheduler {
	private final Executor _executor;
	private final BlockingQueue<Runnable> _queue;
	private final Set<Runnable> _runningTasks = new LinkedHashSet<Runnable>();
	private final int _maxSimultaneousTasks;

	private boolean _isPaused = false;
	private Map<Runnable, ListenableFuture<Void>> _taskToWrapper = new LinkedHashMap<Runnable, ListenableFuture<Void>>();

	/**
	 * Concurrency below 1 is rejected, since no task could ever start.
	 */
	TaskScheduler(Executor executor, BlockingQueue<Runnable> queue, int concurrency) {
		if (concurrency < 1) {
			throw new IllegalArgumentException("Must be able to run at least 1 task!");
		}

		_executor = executor;
		_queue = queue;
		_maxSimultaneousTasks = concurrency;
	}

	/**
	 * Schedules the given task if there is capacity to run one more.  If there is no capacity,
	 * it will wait until other tasks complete
	 *
	 * @param runnable The {@link java.lang.Runnable} task to be scheduled
	 */
	public synchronized void schedule(final Runnable runnable) {
		if (hasCapacityToRun() && !_isPaused) {
			ListenableFutureTask<Void> future = wrap(runnable);

			// Registered before execute: with a same-thread executor the task can finish inside
			// execute, and its listener must find these entries to remove them.
			_taskToWrapper.put(runnable, future);
			_runningTasks.add(runnable);
			_executor.execute(future);
		}
		else {
			// Queued while paused or at capacity; add throws if a bounded queue is full.
			_queue.add(runnable);
		}
	}

	/**
	 * Allows task scheduler to execute another task if available
	 */
	public synchronized void resume() {
		if (_isPaused) {
			_isPaused = false;
			// Starts queued tasks up to capacity; each later completion pulls the next one.
			while (!_isPaused && hasCapacityToRun() && !_queue.isEmpty()) {
				runNextTask();
			}
		}
	}

	/**
	 * Pauses task scheduling.  Note: tasks that are in progress will still complete.
	 */
	public synchronized void pause() {
		_isPaused = true;
	}

	public synchronized boolean isPaused() {
		return _isPaused;
	}

	/**
	 * Cancel given task
	 *
	 * @param runnable The {@link java.lang.Runnable} task to cancel
	 */
	public synchronized void cancel(Runnable runnable) {
		// Only running tasks have wrappers, so a task still in the queue is left there.
		final ListenableFuture<Void> future = _taskToWrapper.get(runnable);
		if (future != null) {
			future.cancel(true);
		}
	}

	public synchronized void cancelAll() {
		// Cleared first so the completion listeners fired by the cancels below start nothing new.
		_queue.clear();

		Iterator<Runnable> iter = _runningTasks.iterator();
		while (iter.hasNext()) {
			final Runnable runnable = iter.next();
			final ListenableFuture<Void> future = _taskToWrapper.get(runnable);
			// Removed through the iterator before cancelling, because cancel runs onTaskComplete
			// synchronously and that also removes from this set.
			iter.remove();
			future.cancel(true);
		}
	}

	synchronized Set<Runnable> getRunningTasks() {
		// A copy, so callers can iterate it without holding the lock.
		return new LinkedHashSet<Runnable>(_runningTasks);
	}

	synchronized boolean hasCapacityToRun() {
		return _runningTasks.size() < _maxSimultaneousTasks;
	}

	private synchronized void onTaskComplete(Runnable task) {
		_taskToWrapper.remove(task);
		_runningTasks.remove(task);
		runNextTask();
	}

	private synchronized ListenableFutureTask<Void> wrap(final Runnable task) {
		final ListenableFutureTask<Void> future = ListenableFutureTask.create(task, null);
		// Fires on success, failure or cancellation, on the thread that completes the future, and
		// frees the slot for the next queued task.
		future.addListener(new Runnable() {
			public void run() {
				onTaskComplete(task);
			}
		}, MoreExecutors.directExecutor());
		return future;
	}

	private synchronized void runNextTask() {
		if (!_isPaused) {
			Runnable runnable = _queue.poll();
			if (runnable != null) {
				schedule(runnable);
			}
		}
	}
}
