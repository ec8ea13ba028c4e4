package jp.co.sylalio.bepal.android.content;

import android.graphics.Rect;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import jp.co.sylalio.bepal.android.foliomodel.Dimension;
import jp.co.sylalio.bepal.android.foliomodel.HorizontalJustification;
import jp.co.sylalio.bepal.android.foliomodel.ScalingBehavior;
import jp.co.sylalio.bepal.android.foliomodel.VerticalJustification;
import jp.co.sylalio.bepal.android.image.RefCountedBitmap;
import jp.co.sylalio.bepal.android.utils.concurrent.PrioritizedTaskScheduler;

/**
 * Renders one asset to a bitmap, either on the calling thread ({@link #render()}) or as a task on
 * the shared scheduler under the current load priority ({@link #renderAsync}).
 * <p>
 * The scaling, viewport and layout setters do nothing here; only renderers that use them
 * override them.
 */
public abstract class AbstractRenderer {
	private final PrioritizedTaskScheduler<LoadPriority> _scheduler;
	private LoadPriority _loadPriority = null;
	/**
	 * The last task handed to the scheduler, until it is done.
	 */
	private ListenableFutureTask<RefCountedBitmap> _task = null;
	/**
	 * Set once _task has begun to run.
	 */
	private AtomicBoolean _taskStarted = new AtomicBoolean(false);

	protected AbstractRenderer(PrioritizedTaskScheduler<LoadPriority> scheduler) {
		_scheduler = scheduler;
	}

	/**
	 * Renders the asset on the calling thread. The caller owns the returned bitmap's reference.
	 */
	public abstract RefCountedBitmap render() throws InterruptedException, ExecutionException;

	/**
	 * Schedules a render under the current load priority. The callback runs on the rendering
	 * thread; a failed allocation reaches it as an OutOfMemoryError, a cancelled render as a
	 * CancellationException. A bitmap that a cancelled render still produces is released here.
	 */
	public synchronized ListenableFuture<RefCountedBitmap> renderAsync(FutureCallback<RefCountedBitmap> callback) {
		final AtomicBoolean started = new AtomicBoolean(false);
		final AtomicBoolean cancelled = new AtomicBoolean(false);
		final AtomicReference<RefCountedBitmap> rendered = new AtomicReference<RefCountedBitmap>();
		final ListenableFutureTask<RefCountedBitmap> task = ListenableFutureTask.create(new Callable<RefCountedBitmap>() {
			@Override
			public RefCountedBitmap call() throws Exception {
				started.set(true);
				final RefCountedBitmap bitmap = render();
				rendered.set(bitmap);
				if (cancelled.get()) {
					releaseUnclaimed(rendered);
				}
				return bitmap;
			}
		});
		task.addListener(new Runnable() {
			@Override
			public void run() {
				if (task.isCancelled()) {
					cancelled.set(true);
					releaseUnclaimed(rendered);
				}
			}
		}, MoreExecutors.directExecutor());
		if (callback != null) {
			Futures.addCallback(task, callback, MoreExecutors.directExecutor());
		}

		_task = task;
		_taskStarted = started;
		_scheduler.schedule(task, _loadPriority);
		return task;
	}

	/**
	 * A render still waiting is queued again under the new priority; whichever entry comes first
	 * runs it, and the other then finds it done.
	 */
	public synchronized void setLoadPriority(LoadPriority loadPriority) {
		final boolean changed = _loadPriority == null || loadPriority == null || _loadPriority.compareTo(loadPriority) != 0;
		_loadPriority = loadPriority;
		if (changed && _task != null && !_task.isDone() && !_taskStarted.get()) {
			_scheduler.schedule(_task, _loadPriority);
		}
	}

	/**
	 * Cancels the scheduled render, interrupting it if it runs.
	 */
	public synchronized void cancel() {
		if (_task != null) {
			_task.cancel(true);
			_task = null;
		}
	}

	/**
	 * Both a cancelled render and its cancellation call this; only the first to find the bitmap
	 * releases it.
	 */
	private static void releaseUnclaimed(AtomicReference<RefCountedBitmap> rendered) {
		final RefCountedBitmap bitmap = rendered.getAndSet(null);
		if (bitmap != null) {
			bitmap.release();
		}
	}

	/**
	 * Releases what the renderer holds between renders.
	 */
	public void unload() {
	}

	public boolean isViewportScalable() {
		return false;
	}

	public void setScalingFactor(float anchorFactor, float viewportFactor) {
	}

	public void setViewport(Rect viewportRect) {
	}

	/**
	 * Null when the renderer renders the whole asset.
	 */
	public Rect getViewport() {
		return null;
	}

	public void setContentDeclaredSize(Dimension contentDeclaredSize) {
	}

	public void setScalingBehavior(ScalingBehavior scalingBehavior) {
	}

	public void setWindowSize(Dimension windowSize) {
	}

	public void setHorizontalJustification(HorizontalJustification horizontalJustification) {
	}

	public void setVerticalJustification(VerticalJustification verticalJustification) {
	}
}
