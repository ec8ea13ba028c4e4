/*
 * Runs an overlay's automatic start once its content is in view, focused and has no visibility
 * blockers, through a DelayedStarter that calls onAutoStart either at once or after a delay on the
 * executor. Moving to near, far or exit-far, a manual start and the pausing of a FolioActivity all
 * cancel a pending start, while unfocusing resets it so the next focus can start again. The
 * overlay is registered with the binding service on in-view, near and far, and unregistered on
 * exit-far. _starter is the shared state: while it is non-null no second start is scheduled.
 */
package jp.co.sylalio.bepal.android.content.overlays;

import android.app.Activity;

import java.util.concurrent.Executor;

import jp.co.sylalio.bepal.android.content.LoadPriority;
import jp.co.sylalio.bepal.android.content.delegates.ContentLifecycleDelegate;
import jp.co.sylalio.bepal.android.content.delegates.IContentLifecycle;
import jp.co.sylalio.bepal.android.content.overlays.binding.OverlayBindingActionService;
import jp.co.sylalio.bepal.android.debug.log.DpsLog;
import jp.co.sylalio.bepal.android.debug.log.DpsLogCategory;
import jp.co.sylalio.bepal.android.foliomodel.Overlay;
import jp.co.sylalio.bepal.android.folioview.FolioActivity;
import jp.co.sylalio.bepal.android.folioview.controller.WindowLocation;
import jp.co.sylalio.bepal.android.model.Article;
import jp.co.sylalio.bepal.android.signal.Signal;
import jp.co.sylalio.bepal.android.signal.SignalFactory;
import jp.co.sylalio.bepal.android.utils.ActivityLifecycleService;

/**
 * The overlay lifecycle delegate provides default implementations for the minimally required
 * overlay lifecycle states.
 *
 */
public class OverlayLifecycleDelegate extends ContentLifecycleDelegate
{
	/**
	 * Holds the pending or already-fired starter, and is cleared only by resetAutoStart, by
	 * cancelAutoStart before the start fires, or by a starter blocked at its deadline.
	 */
	private DelayedStarter _starter;
	private OverlayBindingActionService _bindingService;
	private boolean _autoStart;
	/**
	 * Milliseconds, because the value is passed to Object.wait.
	 */
	private int _autoStartDelay;
	private Executor _executor;
	private final ActivityLifecycleService _activityLifecycleService;
	private final Signal.Handler<Activity> _activityPausedHandler;

	/**
	 * Initialize the lifecycle delegate for an in-book content view
	 */
	public OverlayLifecycleDelegate(final IOverlayView content, final OverlayBindingActionService bindingService, final boolean autoStart, final int autoStartDelay, final Executor executor, final ActivityLifecycleService activityLifecycleService, final SignalFactory signalFactory)
	{
		super(content, LoadPriority.ContentType.OVERLAY, signalFactory);

		_bindingService = bindingService;
		_autoStart = autoStart;
		_autoStartDelay = autoStartDelay;
		_executor = executor;

		if (activityLifecycleService != null)
		{
			_activityLifecycleService = activityLifecycleService;
			// Kept in a field so that onExitFar can remove this same instance from the signal.
			_activityPausedHandler = new Signal.Handler<Activity>()
			{
				@Override
				public void onDispatch(Activity value)
				{
					if (value instanceof FolioActivity)
					{
						cancelAutoStart();
					}
				}
			};
			activityLifecycleService.getActivityPausedSignal().add(_activityPausedHandler);
		}
		else
		{
			_activityLifecycleService = null;
			_activityPausedHandler = null;
		}
	}

	/**
	 * Initialize the lifecycle delegate for an in-book content view
	 */
	public OverlayLifecycleDelegate(final IOverlayView content, final boolean autoStart, final int autoStartDelay, final Executor executor, final ActivityLifecycleService activityLifecycleService, final SignalFactory signalFactory)
	{
		this(content, null, autoStart, autoStartDelay, executor, activityLifecycleService, signalFactory);
	}

	/**
	 * Builds a delegate without auto start: no executor or lifecycle service is given, so no
	 * paused handler is added.
	 */
	public OverlayLifecycleDelegate(final IOverlayView content, final OverlayBindingActionService bindingService, final SignalFactory signalFactory)
	{
		this(content, bindingService, false, 0, null, null, signalFactory);
	}

	@Override
	public void onInView()
	{
		registerWithBindingService();
		super.onInView();
		// Runs after the superclass has handled the transition, because canAutoStart reads _state.
		autoStart();
	}

	/**
	 * Called by DelayedStarter when auto start fires, on the executor thread or on the caller's
	 * thread when there is no executor; it does nothing here, so subclasses can override it.
	 */
	public void onAutoStart()
	{

	}

	public void manuallyStart()
	{
		if (_state != IContentLifecycle.LifecycleState.IN_VIEW)
		{
			DpsLog.e(DpsLogCategory.OVERLAYS, "OverlayLifecycleDelegate.manuallyStart(%s) _state(%s) != LifecycleState.IN_VIEW", _content.getClass().getSimpleName(), _state);
		}
		else
		{
			// A manual start only stops a pending automatic one; outside IN_VIEW it logs the error
			// and leaves the starter alone.
			cancelAutoStart();
		}
	}

	@Override
	public void onNear(int subPriority, WindowLocation windowLocation)
	{
		registerWithBindingService();
		super.onNear(subPriority, windowLocation);
		cancelAutoStart();
	}

	@Override
	public void onFar(int subPriority, WindowLocation windowLocation)
	{
		registerWithBindingService();
		super.onFar(subPriority, windowLocation);
		cancelAutoStart();
	}

	@Override
	public void onExitFar()
	{
		super.onExitFar();
		cancelAutoStart();
		unregisterWithBindingService();
		if (_activityLifecycleService != null)
		{
			// Removes the same handler that the constructor added, so pauses after exit-far no
			// longer reach this delegate.
			_activityLifecycleService.getActivityPausedSignal().remove(_activityPausedHandler);
		}
	}

	@Override
	public void onFocus()
	{
		super.onFocus();
		autoStart();
	}

	@Override
	public void onUnfocus()
	{
		super.onUnfocus();
		// Unlike cancelAutoStart, this also drops a starter that has already fired, so the next
		// onFocus can schedule a new auto start.
		resetAutoStart();
	}

	@Override
	public boolean removeVisibilityBlocker(Object visibilityBlocker)
	{
		boolean removed = super.removeVisibilityBlocker(visibilityBlocker);
		// Dropping the last blocker can make canAutoStart true; if a starter already exists,
		// autoStart does nothing.
		autoStart();
		return removed;
	}

	protected boolean canAutoStart()
	{
		// DelayedStarter checks this again after its delay, so all three conditions must still
		// hold when the delay ends.
		return _state == IContentLifecycle.LifecycleState.IN_VIEW && _isFocused && _visibilityBlockers.isEmpty();
	}

	private void autoStart()
	{
		if (_autoStart && _starter == null && canAutoStart())
		{
			// With a delay of 0 and no executor, run() skips the wait and may call onAutoStart
			// before autoStart returns.
			if (_autoStartDelay <= 0)
			{
				_starter = new DelayedStarter(0);
				if (_executor != null)
				{
					_executor.execute(_starter);
				}
				else
				{
					_starter.run();
				}
			}
			else
			{
				// With a delay of 500, for example, the executor thread waits up to 500 ms inside
				// run(); calling cancel wakes it early, and _canceled then stops the start.
				_starter = new DelayedStarter(_autoStartDelay);
				_executor.execute(_starter);
			}
		}
	}

	protected void resetAutoStart()
	{
		if (_starter != null)
		{
			_starter.cancel();
			_starter = null;
		}
	}

	private void cancelAutoStart()
	{
		// cancel() returns false once the start has fired, so the fired starter stays in _starter
		// and blocks a second auto start until resetAutoStart.
		if (_starter != null && _starter.cancel())
		{
			_starter = null;
		}
	}

	private void registerWithBindingService()
	{
		if (_bindingService != null)
		{
			Article article = ((IOverlayView)_content).getArticle();
			Overlay overlayModel = ((IOverlayView)_content).getData();
			_bindingService.registerOverlay(article, overlayModel, _content.getView());
		}
	}

	private void unregisterWithBindingService()
	{
		if (_bindingService != null)
		{
			Article article = ((IOverlayView)_content).getArticle();
			Overlay overlayModel = ((IOverlayView)_content).getData();
			_bindingService.unregisterOverlay(article, overlayModel);
		}
	}

	private class DelayedStarter implements Runnable
	{
		private int _delay;
		private boolean _canceled = false;
		private boolean _hasStarted = false;

		public DelayedStarter(final int delay)
		{
			_delay = delay;
		}

		@Override
		public synchronized void run()
		{
			if (_delay > 0)
			{
				try
				{
					// wait releases the monitor, which lets the synchronized cancel() run during
					// the delay; an interrupt ends the wait early and goes on to the checks below.
					wait(_delay);
				}
				catch (InterruptedException ex)
				{
					// just ignore it
				}
			}

			// State, focus and blockers are checked again because any may have changed during the wait.
			if (!_canceled && canAutoStart())
			{
				_hasStarted = true;
				onAutoStart();
			}
			else if (!_canceled && _starter == this)
			{
				// Blocked at the deadline: dropped so that removing the last blocker schedules it again.
				_starter = null;
			}
		}

		public synchronized boolean cancel()
		{
			_canceled = true;
			notifyAll();

			// True means onAutoStart was prevented; false means it had already been called.
			return !_hasStarted;
		}
	}
}
