/*
 * Runs overlay action runnables on the given executor, with at most a fixed number running at
 * once. The schedule method either hands a runnable to the executor, wrapped in a
 * ListenableFutureTask, or appends it to a FIFO queue when the limit is reached or the scheduler
 * is paused. Each future's listener frees the runnable's slot and pulls the next queued runnable
 * back through schedule, so the queue drains as tasks finish. Queued and running tasks can be
 * cancelled by id, by id and event type, or all at once, and all public methods synchronize on the
 * scheduler.
 */
package jp.co.sylalio.bepal.android.content.overlays.binding;

import com.google.common.util.concurrent.ListenableFutureTask;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;

import jp.co.sylalio.bepal.android.debug.log.DpsLog;
import jp.co.sylalio.bepal.android.debug.log.DpsLogCategory;
import jp.co.sylalio.bepal.android.foliomodel.OnEventOverlayBinding;

/**
 * This is a maximum work queue for overlay actions. 
 * Note: Provide a thread pool to get the actual benefit of running
 * simultaneously!
 */
class OverlayActionTaskScheduler 
{
	/**
	 * A runnable waiting for a slot, with the id and event type that cancellation matches against.
	 */
	private static final class QueuedRunnable
	{
		final Runnable runnable;
		final String id;
		final OnEventOverlayBinding.Type event;

		QueuedRunnable(final Runnable runnable, final String id, final OnEventOverlayBinding.Type event) {
			this.runnable = runnable;
			this.id = id;
			this.event = event;
		}
	}

	/**
	 * A running task: the future given to the executor, plus the id and event type used for
	 * cancellation.
	 */
	private static final class Wrapper
	{
		final ListenableFutureTask<Void> task;
		final String id;
		final OnEventOverlayBinding.Type event;

		Wrapper(final ListenableFutureTask<Void> task, final String id, final OnEventOverlayBinding.Type event) {
			this.task = task;
			this.id = id;
			this.event = event;
		}

		/**
		 * With true, cancel may interrupt the running thread, and the future's listener still
		 * fires, so onTaskComplete runs after a cancel too.
		 */
		void cancel() {
			task.cancel(true);
		}
	}

	private final BlockingQueue<QueuedRunnable> _queue;
	/**
	 * Runnables currently given to the executor; its size is what the limit is checked against.
	 */
	private final Set<Runnable> _runningTasks;
	private final Executor _executor;
	private final int _maxSimultaneousTasks;
	private boolean _isPaused;
	/**
	 * Kept in step with _runningTasks so that cancellation can reach each running task's future.
	 */
	private Map<Runnable,Wrapper> _runnableToWrapper;

	public OverlayActionTaskScheduler(final Executor executor, final int maxSimultaneousTasks) 
	{
		_queue = new LinkedBlockingQueue<QueuedRunnable>();
		_runningTasks = new LinkedHashSet<Runnable>();
		_isPaused = false;
		_runnableToWrapper = new LinkedHashMap<Runnable, Wrapper>();
		// A limit below 1 would leave every task queued forever, so it is rejected.
		if(maxSimultaneousTasks < 1)
			throw new IllegalArgumentException("Must be able to run at least 1 task!");
		_executor = executor;
		_maxSimultaneousTasks = maxSimultaneousTasks;
	}

	public synchronized void schedule(final Runnable runnable, final String id, final OnEventOverlayBinding.Type event)
	{
		// With a limit of 2 and two tasks running, a third call queues its runnable, and when one
		// finishes, runNextTask schedules it.
		if (hasCapacityToRun() && !_isPaused) 
		{
			Wrapper wrapper = wrap(runnable, id, event);
			// Entries are added before execute, so a task that finishes at once on this thread
			// still finds them to remove.
			_runnableToWrapper.put(runnable, wrapper);
			_runningTasks.add(runnable);
			_executor.execute(wrapper.task);
		} 
		else 
		{
			if (!_queue.offer(new QueuedRunnable(runnable, id, event))) 
			{
				DpsLog.e(DpsLogCategory.OVERLAYS, "Bindings - Failed to schedule runnable for '%s'", id);
			}
		}
	}

	/**
	 * The queue is purged first because each cancel below lets the listener start the next queued
	 * runnable, which must not carry this id.
	 */
	public synchronized void cancelTasksById(final String id) 
	{
		// Waiting tasks -- remove from the queue
		for (Iterator<QueuedRunnable> it = _queue.iterator(); it.hasNext(); ) {
			QueuedRunnable queued = it.next();
			if (queued.id.equals(id)) {
				it.remove();
			}
		}

		// Reference to the task being executed -- cancel
		// The cancel call on the future task should interrupt the task 
		// if necessary.
		for (Iterator<Runnable> it = new ArrayList<Runnable>(_runningTasks).iterator(); it.hasNext(); ) 
		{
			// The loop runs over a copy because matches are removed from _runningTasks inside it.
			Runnable running = it.next();
			Wrapper wrapper = _runnableToWrapper.get(running);
			if (wrapper != null && wrapper.id.equals(id)) 
			{
				_runnableToWrapper.remove(running);
				_runningTasks.remove(running);
				// Entries are removed before cancel, so the listener finds nothing left to remove
				// and only pulls the next queued task.
				wrapper.cancel();
			}
		}
	}

	/**
	 * Works like cancelTasksById, except that a task matches only when its event type is also ==
	 * event.
	 */
	public synchronized void cancelTasksByIdAndEventType(final String id, final OnEventOverlayBinding.Type event) 
	{
		// Waiting tasks -- remove from the queue
		for (Iterator<QueuedRunnable> it = _queue.iterator(); it.hasNext(); ) {
			QueuedRunnable queued = it.next();
			if (queued.id.equals(id) && queued.event == event) {
				it.remove();
			}
		}

		// Reference to the task being executed -- cancel
		// The cancel call on the future task should interrupt the task 
		// if necessary.
		for (Iterator<Runnable> it = new ArrayList<Runnable>(_runningTasks).iterator(); it.hasNext(); ) 
		{
			Runnable running = it.next();
			Wrapper wrapper = _runnableToWrapper.get(running);
			if (wrapper != null && wrapper.id.equals(id) && wrapper.event == event) 
			{
				_runnableToWrapper.remove(running);
				_runningTasks.remove(running);
				wrapper.cancel();
			}
		}
	}

	public synchronized void cancelAll() 
	{
		// The queue is cleared first so the listeners fired by the cancels below have nothing to
		// start.
		_queue.clear();
		for (Iterator<Runnable> it = _runningTasks.iterator(); it.hasNext(); ) {
			Runnable key = it.next();
			Wrapper wrapper = _runnableToWrapper.get(key);
			// Removing through the iterator before cancel means the listener's own removal finds
			// nothing, so the iteration is not disturbed.
			it.remove();
			if (wrapper != null) {
				wrapper.cancel();
			}
		}
		_runnableToWrapper.clear();
	}

	private synchronized boolean hasCapacityToRun() 
	{
		return _runningTasks.size() < _maxSimultaneousTasks;
	}

	/**
	 * Runs on the thread that finished or cancelled the task, frees its slot, and starts at most
	 * one queued runnable.
	 */
	private synchronized void onTaskComplete(final Runnable task, final String id) 
	{
		_runnableToWrapper.remove(task);
		_runningTasks.remove(task);
		runNextTask();
	}

	private synchronized Wrapper wrap(final Runnable task, final String id, final OnEventOverlayBinding.Type event) 
	{
		// The null result makes this a Void future around the runnable.
		final ListenableFutureTask<Void> futureTask = ListenableFutureTask.create(task, null);
		// With directExecutor the listener runs on whichever thread finishes or cancels the
		// task.
		futureTask.addListener(new Runnable() 
		{
			@Override
			public void run() 
			{
				onTaskComplete(task, id);
			}
		}, MoreExecutors.directExecutor());
		return new Wrapper(futureTask, id, event);
	}

	private synchronized void runNextTask() 
	{
		if (!_isPaused) 
		{
			// On an empty queue, poll returns null, and the freed slot stays idle until the next
			// schedule call.
			QueuedRunnable queued = _queue.poll();
			if (queued != null) {
				schedule(queued.runnable, queued.id, queued.event);
			}
		}
	}
}
