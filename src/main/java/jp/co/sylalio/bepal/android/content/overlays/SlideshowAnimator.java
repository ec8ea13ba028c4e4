/*
 * Crossfades two StateViews of a MultiStateOverlayView by playing together, in one AnimatorSet,
 * alpha animators of the same duration: 0 to 1 on the incoming view and 1 to 0 on the outgoing
 * view. start removes the overlay view as a visibility blocker from the incoming view and starts
 * the set. When the set ends, terminate(true) blocks the outgoing view and passes the incoming
 * view to the completion handler, while cancel ends the set early without calling the handler.
 * Both start and terminate lock the caller's synchronizer, and once terminated the animator no
 * longer starts.
 */
package jp.co.sylalio.bepal.android.content.overlays;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.os.Build;
import android.view.View;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Collection;

import javax.inject.Inject;

import jp.co.sylalio.bepal.android.MainApplication;
import jp.co.sylalio.bepal.android.signal.Signal;
import jp.co.sylalio.bepal.android.signal.SignalFactory;

/**
 * The Slideshow animator is responsible for compositing two slide views so that
 * the next slide fades in while the previous slide fades out.
 *
 */
public class SlideshowAnimator implements Animator.AnimatorListener
{
	@Inject AnimatorSetFactory _animatorSetFactory;

	private final MultiStateOverlayView _msoView;
	private final StateView _fadeInView;
	private final StateView _fadeOutView;
	private final Object _synchronizer;
	private final AnimatorSet _animatorSet;
	private final boolean _needsSoftwareRendering;
	private boolean _isCanceled = false;
	private boolean _isTerminated = false;
	private Signal.Handler<StateView> _handler;

	public SlideshowAnimator(final MultiStateOverlayView msoView, final StateView fadeInView, final StateView fadeOutView, final int duration, final SignalFactory signalFactory, final Object synchronizer)
	{
		// Must run first, because _animatorSetFactory is used a few lines below.
		MainApplication.getApplication().getApplicationGraph().inject(this);

		// One view may be null: a null fade-in view gives a fade-out only, and the other way
		// round.
		if (fadeInView == null && fadeOutView == null)
		{
			throw new InvalidParameterException("Cannot create a crossfade animation without at least one view object.");
		}

		_msoView = msoView;
		_fadeInView = fadeInView;
		_fadeOutView = fadeOutView;
		_synchronizer = synchronizer;
		_animatorSet = _animatorSetFactory.createAnimatorSet();

		Collection<Animator> playTogether = new ArrayList<Animator>();

		if (fadeInView != null)
		{
			ObjectAnimator inAnimator = ObjectAnimator.ofFloat(_fadeInView, "alpha", 0f, 1f);
			inAnimator.setDuration(duration);
			playTogether.add(inAnimator);
		}

		if (fadeOutView != null)
		{
			ObjectAnimator outAnimator = ObjectAnimator.ofFloat(_fadeOutView, "alpha", 1f, 0f);
			outAnimator.setDuration(duration);
			playTogether.add(outAnimator);
		}

		_animatorSet.addListener(this);
		_animatorSet.playTogether(playTogether);

		// True only on API 15, where the views are switched to software layers for the animation
		// and back to hardware layers on cancel.
		_needsSoftwareRendering = Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1;
	}

	public void setAnimationsCompleteHandler(final Signal.Handler<StateView> handler)
	{
		_handler = handler;
	}

	public void start()
	{
		synchronized(_synchronizer)
		{
			if (!_isTerminated)
			{
				if (_fadeInView != null)
				{
					if (_needsSoftwareRendering)
					{
						_fadeInView.setLayerType(View.LAYER_TYPE_SOFTWARE);
					}
					_fadeInView.getLifecycleDelegate().removeVisibilityBlocker(_msoView);
				}

				if (_fadeOutView != null && _needsSoftwareRendering)
				{
					_fadeOutView.setLayerType(View.LAYER_TYPE_SOFTWARE);
				}

				_animatorSet.start();
			}
		}
	}

	public void cancel()
	{
		terminate(false);
	}

	public boolean isCanceled()
	{
		return _isCanceled;
	}

	private void terminate(final boolean completed)
	{
		synchronized (_synchronizer)
		{
			// Setting _isCanceled before end() matters, because end() calls onAnimationEnd and so
			// terminate(true) on the same thread (the lock is reentrant), and that call then sees
			// _isCanceled and returns without calling the handler.
			if (!_isCanceled)
			{
				_isTerminated = true;

				if (!completed)
				{
					_isCanceled = true;

					if (_animatorSet.isRunning())
					{
						_animatorSet.end();
					}

					if (_fadeInView != null && _needsSoftwareRendering)
					{
						_fadeInView.setLayerType(View.LAYER_TYPE_HARDWARE);
					}

					if (_fadeOutView != null && _needsSoftwareRendering)
					{
						_fadeOutView.setLayerType(View.LAYER_TYPE_HARDWARE);
					}
				}

				if (_fadeOutView != null)
				{
					// Runs both on completion and on cancel, so the outgoing view is blocked
					// either way.
					_fadeOutView.getLifecycleDelegate().addVisibilityBlocker(_msoView);
				}

				if (completed && _handler != null)
				{
					// The handler gets the fade-in view, which is null for a fade-out-only
					// animation.
					_handler.onDispatch(_fadeInView);
				}
			}
		}
	}

	@Override
	public void onAnimationStart(Animator animation)
	{
	}

	@Override
	public void onAnimationEnd(Animator animation)
	{
		// The normal completion path: the handler is called only here, and only if the animator
		// was not canceled first.
		terminate(true);
	}

	@Override
	public void onAnimationCancel(Animator animation)
	{
	}

	@Override
	public void onAnimationRepeat(Animator animation)
	{
	}
}
