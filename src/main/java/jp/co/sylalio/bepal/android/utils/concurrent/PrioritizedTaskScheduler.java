package jp.co.sylalio.bepal.android.utils.concurrent;

import java.util.Comparator;
import java.util.concurrent.Executor;
import java.util.concurrent.PriorityBlockingQueue;

/**
 * A {@link TaskScheduler} whose waiting tasks start in order of priority.  A priority ranks higher
 * when its compareTo is greater (as {@link jp.co.sylalio.bepal.android.content.LoadPriority} ranks
 * itself), so the greatest waiting priority starts first; equal priorities start in the order they
 * were scheduled.  A null priority ranks above every other one, the way LoadPriority.compareTo(null)
 * ranks null.
 *
 * @param <P> the type of priority attached to each task
 */
public class PrioritizedTaskScheduler<P extends Comparable<? super P>> extends TaskScheduler {

	/**
	 * What happens to a task that finds every slot taken.
	 */
	public enum PreemptionOptions {
		/**
		 * It waits in the queue until a running task completes.
		 */
		NOT_ALLOWED,

		/**
		 * If it ranks above the lowest running task, it takes that task's slot: the running task
		 * is cancelled (its thread interrupted) and queued again under its own priority, so it
		 * runs once more later.  A task that has already finished, such as a done FutureTask,
		 * does nothing when it runs again.
		 */
		ALLOWED
	}

	private final PreemptionOptions _preemptionOptions;
	private long _nextSequenceNumber = 0;

	public PrioritizedTaskScheduler(Executor executor, int concurrency) {
		this(executor, concurrency, PreemptionOptions.NOT_ALLOWED);
	}

	public PrioritizedTaskScheduler(Executor executor, int concurrency, PreemptionOptions preemptionOptions) {
		super(executor, new PriorityBlockingQueue<Runnable>(11, new PriorityOrder()), concurrency);
		_preemptionOptions = preemptionOptions;
	}

	/**
	 * Schedules the task under the given priority (null ranks highest).
	 *
	 * @param task The {@link java.lang.Runnable} task to be scheduled
	 * @param priority Its priority; may be null
	 */
	public synchronized void schedule(Runnable task, P priority) {
		final PrioritizedTask<P> entry = new PrioritizedTask<P>(task, priority, _nextSequenceNumber++);
		final boolean mustWait = isPaused() || !hasCapacityToRun();

		super.schedule(entry);

		if (mustWait && !isPaused() && _preemptionOptions == PreemptionOptions.ALLOWED) {
			final PrioritizedTask<P> victim = findLowestRunningTaskBelow(entry);
			if (victim != null) {
				// The entry is queued first, so the slot freed by this cancel goes to the queue's
				// head: the entry, or a task ranking even higher.
				super.cancel(victim);
				super.schedule(victim);
			}
		}
	}

	/**
	 * Schedules the task with a null priority.
	 */
	@Override
	public synchronized void schedule(Runnable runnable) {
		if (runnable instanceof PrioritizedTask) {
			// A queued entry started by the base class.
			super.schedule(runnable);
		}
		else {
			schedule(runnable, null);
		}
	}

	/**
	 * Cancels the given task if it is running; as in {@link TaskScheduler}, a queued task is left
	 * in the queue.
	 */
	@Override
	public synchronized void cancel(Runnable runnable) {
		for (Runnable running : getRunningTasks()) {
			if (((PrioritizedTask<?>) running).task == runnable) {
				super.cancel(running);
			}
		}
	}

	@SuppressWarnings("unchecked")
	private PrioritizedTask<P> findLowestRunningTaskBelow(PrioritizedTask<P> entry) {
		final PriorityOrder order = new PriorityOrder();
		PrioritizedTask<P> lowest = null;
		for (Runnable running : getRunningTasks()) {
			final PrioritizedTask<P> candidate = (PrioritizedTask<P>) running;
			if (order.compare(entry, candidate) < 0 && (lowest == null || order.compare(candidate, lowest) > 0)) {
				lowest = candidate;
			}
		}
		return lowest;
	}

	/**
	 * A task with its priority and the order in which it was scheduled.
	 */
	private static final class PrioritizedTask<P> implements Runnable {
		final Runnable task;
		final P priority;
		final long sequenceNumber;

		PrioritizedTask(Runnable task, P priority, long sequenceNumber) {
			this.task = task;
			this.priority = priority;
			this.sequenceNumber = sequenceNumber;
		}

		@Override
		public void run() {
			task.run();
		}
	}

	/**
	 * Orders entries so the one to start first comes first: null priority, then greater priority,
	 * then earlier scheduled.
	 */
	private static final class PriorityOrder implements Comparator<Runnable> {
		@SuppressWarnings({ "unchecked", "rawtypes" })
		@Override
		public int compare(Runnable lhs, Runnable rhs) {
			final PrioritizedTask a = (PrioritizedTask) lhs;
			final PrioritizedTask b = (PrioritizedTask) rhs;
			int c;
			if (a.priority == null || b.priority == null) {
				c = (a.priority == null ? 0 : 1) - (b.priority == null ? 0 : 1);
			}
			else {
				c = ((Comparable) b.priority).compareTo(a.priority);
			}
			if (c == 0) {
				c = a.sequenceNumber < b.sequenceNumber ? -1 : (a.sequenceNumber > b.sequenceNumber ? 1 : 0);
			}
			return c;
		}
	}
}
