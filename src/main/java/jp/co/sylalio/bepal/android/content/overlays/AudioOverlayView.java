package jp.co.sylalio.bepal.android.content.overlays;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.util.List;

import jp.co.sylalio.bepal.android.analytics.overlays.ITrackableOverlay;
import jp.co.sylalio.bepal.android.analytics.overlays.OverlayTracker;
import jp.co.sylalio.bepal.android.content.IPlayableContent;
import jp.co.sylalio.bepal.android.content.MediaPlaybackManager;
import jp.co.sylalio.bepal.android.content.delegates.IContentLifecycle;
import jp.co.sylalio.bepal.android.content.delegates.IPlayable;
import jp.co.sylalio.bepal.android.content.overlays.binding.IOverlayActionTarget;
import jp.co.sylalio.bepal.android.content.overlays.binding.OverlayBindingActionService;
import jp.co.sylalio.bepal.android.debug.log.DpsLog;
import jp.co.sylalio.bepal.android.debug.log.DpsLogCategory;
import jp.co.sylalio.bepal.android.foliomodel.Asset;
import jp.co.sylalio.bepal.android.foliomodel.AudioOverlay;
import jp.co.sylalio.bepal.android.foliomodel.Dimension;
import jp.co.sylalio.bepal.android.foliomodel.OnEventOverlayBinding;
import jp.co.sylalio.bepal.android.foliomodel.Overlay;
import jp.co.sylalio.bepal.android.foliomodel.OverlayAction;
import jp.co.sylalio.bepal.android.foliomodel.parser.OverlayType;
import jp.co.sylalio.bepal.android.folioview.controller.WindowLocation;
import jp.co.sylalio.bepal.android.folioview.gesture.HasOnDoubleTapListener;
import jp.co.sylalio.bepal.android.folioview.gesture.HasOnGestureListener;
import jp.co.sylalio.bepal.android.folioview.gesture.OnGestureListener;
import jp.co.sylalio.bepal.android.instantviewing.InstantViewingUtils;
import jp.co.sylalio.bepal.android.model.Article;
import jp.co.sylalio.bepal.android.model.Orientation;
import jp.co.sylalio.bepal.android.signal.SignalFactory;
import jp.co.sylalio.bepal.android.utils.ActivityLifecycleService;
import jp.co.sylalio.bepal.android.utils.BitmapUtils;
import jp.co.sylalio.bepal.android.utils.MediaUtils;
import jp.co.sylalio.bepal.android.utils.UiUtils;
import jp.co.sylalio.bepal.android.utils.concurrent.BackgroundExecutor;
import jp.co.sylalio.bepal.android.utils.concurrent.ThreadUtils;

public class AudioOverlayView extends View implements ITrackableOverlay, IOverlayView, IOverlayActionTarget,
	HasOnDoubleTapListener, HasOnGestureListener
{
	// Services
	private final BackgroundExecutor _executor;
	private final ThreadUtils _threadUtils;
	private final jp.co.sylalio.bepal.android.image.BitmapFactory _bitmapFactory;

	// Audio playable
	private AudioPlayable _audioPlayable;

	// Models
	private final Article _article;
	private final AudioOverlay _overlay;
	private final List<Asset> _playAssets;
	private final List<Asset> _pauseAssets;

	// Lifecycle delegate
	private final OverlayLifecycleDelegate _lifecycle;

	// An estimate of how much memory this overlay is expected to consume
	private final int _memoryEstimate;

	// Current and next progress assets to display and their decoded bitmap options
	private BitmapFactory.Options _currentOptions = null;
	private Asset _currentAsset = null;
	private BitmapFactory.Options _nextOptions = null;
	private Asset _nextAsset = null;
	/**
	 * Options of the previously shown bitmap, handed to the next decode so it can reuse that
	 * bitmap's memory.
	 */
	private BitmapFactory.Options _swapOptions = null;
	/**
	 * Guards the next, current and swap assets and options, and the pending progress update,
	 * between the decoder thread and the UI thread.
	 */
	private final Object _swapLock = new Object();

	// The canvas rect to draw onto
	private final Rect _canvasRect = new Rect();

	// A reusable, one shot (non-thread safe) object for pending progress updates and a listener for same
	private class PendingProgressUpdate
	{
		public boolean	isPlaying;
		public int		currentProgress;
		public int		maxProgress;
	};

	/**
	 * Holds only the latest values received during a swap; earlier ones are overwritten.
	 */
	private PendingProgressUpdate _pendingProgressUpdate = null;
	private final AudioPlayable.ProgressListener _progressListener = new AudioPlayable.ProgressListener()
	{
		@Override
		public void onProgress(final boolean isPlaying, final int currentProgress, final int maxProgress)
		{
			synchronized (_swapLock)
			{
				// If we're in the middle of a bitmap swap, then we simply write to the pending progress update and wait around
				if (_nextAsset != null || _nextOptions != null)
				{
					// Create a pending progress update if necessary
					if (_pendingProgressUpdate == null)
					{
						_pendingProgressUpdate = new PendingProgressUpdate();
					}

					// Store the progress values
					_pendingProgressUpdate.isPlaying = isPlaying;
					_pendingProgressUpdate.currentProgress = currentProgress;
					_pendingProgressUpdate.maxProgress = maxProgress;

					return;
				}

				_pendingProgressUpdate = null;

				// Figure out the list of assets to check against
				final List<Asset> assets;
				// Playing past the start shows the pause assets; stopped or at position zero shows
				// the play assets.
				if (isPlaying && currentProgress != 0)
				{
					assets = _pauseAssets;
				}
				else
				{
					assets = _playAssets;
				}

				// Pick the next asset
				if (assets != null && assets.size() > 0)
				{
					// Calculate progress percentage
					final float progress =  maxProgress <= 0 ? 0.0f : (float) currentProgress / maxProgress;

					// The asset index is the percentage in index form
					final int assetIndex = (int)(progress * assets.size());

					// Find the asset at the specified index, or simply pick the last asset if the progress is at the end
					Asset nextAsset = assets.get(Math.max(0, Math.min(assetIndex, assets.size() - 1)));
					// Skips the decode when the asset is already pending or already on screen.
					if (nextAsset != null && nextAsset != _nextAsset && nextAsset != _currentAsset)
					{
						// Set next asset and submit decode request
						_nextAsset = nextAsset;
						_executor.execute(_decodeRunnable);

						DpsLog.v(DpsLogCategory.AUDIO, "Updating progress asset. isPlaying=%b, progress=%d/%d, nextAsset=%s",
							isPlaying,
							currentProgress,
							maxProgress,
							_nextAsset.uri);
					}
				}
			}
		}
	};

	// A task that decodes the next asset stream.
	private final Runnable _decodeRunnable = new Runnable()
	{
		@Override
		public synchronized void run()
		{
			final Asset asset;
			final BitmapFactory.Options options;
			synchronized (_swapLock)
			{
				asset = _nextAsset;
				if (asset == null)
				{
					return;
				}
				// Takes the swap options so the same reusable bitmap is never given to two
				// decodes.
				options = _swapOptions;
				_swapOptions = null;
			}

			// Decode the asset into an existing bitmap if one is supplied
			final BitmapFactory.Options decodedOptions = _bitmapFactory.decodeAssetWithoutBitmapPool(_article, _overlay, _lifecycle.getLifecycleState(), asset, options);

			// Assign the options to the next value and submit an invalidation
			synchronized (_swapLock)
			{
				// NOTE: lifecycleState may have changed
				if (!_progressUpdatesEnabled)
				{
					// If the bitmap wasn't used, recycle it
					if (decodedOptions.inBitmap != null)
					{
						decodedOptions.inBitmap.recycle();
					}

					return;
				}

				_nextOptions = decodedOptions;
				// onDraw promotes _nextOptions to the current bitmap on the next frame.
				UiUtils.postInvalidateWithCompatibility(AudioOverlayView.this);
			}
		}
	};

	// Whether progress updates are currently enabled. True if near/in view, false otherwise.
	private boolean _progressUpdatesEnabled = false;

	// Enables or disables progress updates and releases progress bitmaps when disabled
	private void enableProgressUpdates(boolean enabled)
	{
		// If updates are now enabled
		if (enabled)
		{
			// If they weren't enabled already
			if (!_progressUpdatesEnabled)
			{
				_progressUpdatesEnabled = true;

				// Remove the visibility blocker added while disabled
				_lifecycle.removeVisibilityBlocker(this);

				// If there are assets to show progress with, attach the progress listener
				if ((_playAssets != null && _playAssets.size() > 0) || (_pauseAssets != null && _pauseAssets.size() > 0))
				{
					_audioPlayable.setProgressListener(_progressListener);
				}
			}
		}
		// If updates are now disabled
		else
		{
			// If they were enabled previously, it's time to reset any progress bitmaps
			if (_progressUpdatesEnabled)
			{
				_progressUpdatesEnabled = false;

				// We reset the progress asset to be null to be sure it's fetched again from the beginning upon re-enabling.
				// We also add the visibility blocker to prevent this view drawing while disabled / not near or in view.
				_lifecycle.addVisibilityBlocker(this);
				_audioPlayable.setProgressListener(null);

				synchronized (_swapLock)
				{
					// Remove references to any existing next asset / bitmap / recycle bitmap
					_nextAsset = null;
					if (_nextOptions != null)
					{
						if (_nextOptions.inBitmap != null)
						{
							_nextOptions.inBitmap.recycle();
							_nextOptions = null;
						}
						_nextOptions = null;
					}

					// Remove references to any existing current asset / bitmap / recycle bitmap
					_currentAsset = null;
					if (_currentOptions != null)
					{
						if (_currentOptions.inBitmap != null)
						{
							_currentOptions.inBitmap.recycle();
							_currentOptions = null;
						}
						_currentOptions = null;
					}

					// If there is an existing swap options, recycle the bitmap
					if (_swapOptions != null)
					{
						if (_swapOptions.inBitmap != null)
						{
							_swapOptions.inBitmap.recycle();
							_swapOptions = null;
						}
					}
				}
			}
		}
	}

	public AudioOverlayView(Context context, Article article, AudioOverlay overlay, Orientation orientation, OverlayBindingActionService bindingActionService,
		BackgroundExecutor executor, ActivityLifecycleService activityLifecycleService, ThreadUtils threadUtils, MediaUtils mediaUtils, MediaPlaybackManager mediaPlaybackManager,
		InstantViewingUtils instantViewingUtils, jp.co.sylalio.bepal.android.image.BitmapFactory bitmapFactory, BitmapUtils bitmapUtils, SignalFactory signalFactory)
	{
		// Initialize
		super(context);
		_article = article;
		_overlay = overlay;
		_threadUtils = threadUtils;
		_bitmapFactory = bitmapFactory;
		_executor = executor;

		// Set content description
		setContentDescription(_overlay.contentDescriptionForAutomation);

		// Resolve assets based on current orientation
		switch (orientation)
		{
			case PORTRAIT:
				_playAssets = _overlay.portraitPlayAssets;
				_pauseAssets = _overlay.portraitPauseAssets;
				break;

			case LANDSCAPE:
				_playAssets = _overlay.landscapePlayAssets;
				_pauseAssets = _overlay.landscapePauseAssets;
				break;

			default:
				// Only PORTRAIT and LANDSCAPE are supported; any other orientation fails
				// construction.
				throw new IllegalArgumentException("Unsupported orientation " + orientation + " for overlay " + _overlay.id);
		}

		// Calculate memory estimate. We choose the first asset, since we're bound to end up re-using bitmaps.
		if (_pauseAssets == null || _pauseAssets.isEmpty())
		{
			_memoryEstimate = 0;
		}
		else
		{
			final Dimension sizeDimension = _pauseAssets.get(0).size;
			_memoryEstimate = (sizeDimension == null)
				? 0
				: bitmapUtils.getEstimatedBitmapSizeInBytes(sizeDimension.width, sizeDimension.height) * Math.min(_pauseAssets.size(), 2);
		}

		// Reuse a background or focused audio playable for the same article / audio overlay if one exists. Otherwise, create a new one.
		if (_overlay.continuePlayingInBackground)
		{
			AudioPlayable backgroundAudioPlayable = mediaPlaybackManager.getBackgroundAudioPlayable();
			if (backgroundAudioPlayable != null && backgroundAudioPlayable.getArticle().getId().equals(_article.getId()) && backgroundAudioPlayable.getAudioOverlay().id.equals(_overlay.id))
			{
				_audioPlayable = backgroundAudioPlayable;
			}
		}
		else
		{
			IPlayableContent playableContent = mediaPlaybackManager.getFocusContent();
			if (playableContent instanceof AudioPlayable && ((AudioPlayable) playableContent).getArticle().getId().equals(_article.getId()) && ((AudioPlayable) playableContent).getAudioOverlay().id.equals(_overlay.id))
			{
				_audioPlayable = (AudioPlayable) playableContent;
			}
		}
		if (_audioPlayable == null)
		{
			OverlayTracker tracker = new OverlayTracker(overlay, article, OverlayType.AUDIO);
			// The playable is given the number of pause assets, or zero when there are none.
			_audioPlayable = new AudioPlayable(article, overlay, _pauseAssets == null ? 0 : _pauseAssets.size(), tracker, _threadUtils, mediaUtils, mediaPlaybackManager, instantViewingUtils);
		}

		// Create lifecycle delegate
		_lifecycle = new OverlayLifecycleDelegate(this, bindingActionService, _overlay.autoStart, _overlay.autoStartDelay, executor, activityLifecycleService, signalFactory)
		{
			@Override
			public void onInView()
			{
				super.onInView();
				// Near and in-view states enable progress bitmaps. Far, outside and exit-far
				// states disable them and free the bitmaps.
				enableProgressUpdates(true);
			}

			@Override
			public void onNear(int subPriority, WindowLocation location)
			{
				super.onNear(subPriority, location);
				enableProgressUpdates(true);
			}

			@Override
			public void onFar(int subPriority, WindowLocation location)
			{
				super.onFar(subPriority, location);
				enableProgressUpdates(false);
			}

			@Override
			public void onOutside()
			{
				super.onOutside();
				enableProgressUpdates(false);
			}

			@Override
			public void onExitFar()
			{
				super.onExitFar();
				enableProgressUpdates(false);
			}

			@Override
			public void onUnfocus()
			{
				super.onUnfocus();

				// Only reset and release the media player when the audio overlay is not being continued in the background.
				if (!_overlay.continuePlayingInBackground)
				{
					_audioPlayable.getPlayDelegate().reset();
					_audioPlayable.getPlayDelegate().release();
				}
			}

			@Override
			public void onAutoStart()
			{
				super.onAutoStart();

				// Don't play again if the media position is not at the beginning
				if (_audioPlayable.getProgress() <= 0)
				{
					// Tracking and play run on the UI thread, posted there when autostart fires
					// off the main thread.
					if (!_threadUtils.isMainThread())
					{
						_threadUtils.postOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								_audioPlayable.getTracker().trackStart(true);
								_audioPlayable.getPlayDelegate().play();
							}
						}, 0, false);
					}
					else
					{
						_audioPlayable.getTracker().trackStart(true);
						_audioPlayable.getPlayDelegate().play();
					}
				}
			}

			@Override
			public IContentLifecycle.ReadyState getReadyState()
			{
				return IContentLifecycle.ReadyState.FULL;
			}

			@Override
			public boolean addVisibilityBlocker(Object visibilityBlocker)
			{
				// Only add the visibility blocker if the media is not playing
				return _audioPlayable.getPlayDelegate().getPlayState() != IPlayable.PlayState.PLAYING && super.addVisibilityBlocker(visibilityBlocker);
			}
		};

		// Create gesture listener
		_gestureListener = new OnGestureListener.SimpleOnGestureListener()
		{
			@Override
			public boolean onDown(MotionEvent e)
			{
				// The tap gesture is claimed only while in view, so out-of-view touches fall
				// through.
				return _lifecycle.getLifecycleState() == IContentLifecycle.LifecycleState.IN_VIEW;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e)
			{
				if (_lifecycle.getLifecycleState() == IContentLifecycle.LifecycleState.IN_VIEW)
				{
					// The overlay is in view, so force the controlled state
					_lifecycle.manuallyStart();

					// What's the current state of audio playing
					final IPlayable playDelegate = _audioPlayable.getPlayDelegate();
					// Taps toggle between play and pause. Any play state other than PAUSED, RESET
					// or PLAYING throws.
					switch (playDelegate.getPlayState())
					{
						case PAUSED:
						case RESET:
							DpsLog.d(DpsLogCategory.AUDIO, "onSingleTapConfirmed: playing audio overlay %s", _overlay.id);
							playDelegate.play();
							break;

						case PLAYING:
							DpsLog.d(DpsLogCategory.AUDIO, "onSingleTapConfirmed: pausing audio overlay %s", _overlay.id);
							playDelegate.pause();
							break;

						default:
							throw new IllegalStateException("Unhandled play state: " + playDelegate.getPlayState());
					}

					return true;
				}
				else
				{
					return false;
				}
			}
		};
	}

	@Override
	public IContentLifecycle getLifecycleDelegate()
	{
		return _lifecycle;
	}

	@Override
	public OverlayTracker getTracker()
	{
		return _audioPlayable.getTracker();
	}

	@Override
	public View getView()
	{
		return this;
	}

	@Override
	public boolean setLayerType(int layerType)
	{
		// Always false; the layer type is never changed for this view
		return false;
	}

	@Override
	public int getMemoryEstimate(IContentLifecycle.LifecycleState state)
	{
		// Return an accurate memory estimate for the state of this overlay
		switch (state)
		{
			case IN_VIEW:
			case NEAR:
				return _memoryEstimate;
		}

		return 0;
	}

	@Override
	public Overlay getData()
	{
		return _overlay;
	}

	@Override
	public Article getArticle()
	{
		return _article;
	}

	private final OnGestureListener.SimpleOnGestureListener _gestureListener;

	@Override
	public GestureDetector.OnDoubleTapListener getOnDoubleTapListener()
	{
		return _gestureListener;
	}

	@Override
	public OnGestureListener getOnGestureListener()
	{
		return _gestureListener;
	}

	@Override
	public void executeAction(final OverlayAction action, final ExecutionDelegate delegate, final OnEventOverlayBinding.Type triggeringEvent)
	{
		// Execute the action on the UI thread and notify the delegate when done
		_threadUtils.postOnUiThread(
			new Runnable()
			{
				@Override
				public void run()
				{
					// delegate.done() runs only after the playable has run the action on the UI
					// thread.
					_audioPlayable.executeAction(action, delegate, triggeringEvent);
					delegate.done();
				}
			},
			0, false
		);
	}

	@Override
	public void onDraw(Canvas canvas)
	{
		// Do we have a bitmap to play back
		Bitmap currentBitmap = null;

		// Store bitmap options for later reference for allocating the next stream
		synchronized (_swapLock)
		{
			if (_nextOptions != null)
			{
				// Use the (already decoded) next bitmap for drawing
				currentBitmap = _nextOptions.inBitmap;

				// Save a reference to the current bitmap options so that the next stream can re-use the bitmap in memory rather than allocating one
				// This is the only shared state between the (one and only) decoder thread and the UI thread
				_swapOptions = _currentOptions;

				// Store the options used by the next frame as the current one, since those will stick round until the next frame
				_currentOptions = _nextOptions;
				_currentAsset = _nextAsset;

				// Indicate that we don't have a next frame / asset ready for display
				_nextOptions = null;
				_nextAsset = null;

				// Dispatch the pending progress update
				if (_pendingProgressUpdate != null)
				{
					_progressListener.onProgress(_pendingProgressUpdate.isPlaying, _pendingProgressUpdate.currentProgress, _pendingProgressUpdate.maxProgress);
				}
			}
			else if (_currentOptions != null && _currentOptions.inBitmap != null)
			{
				// Use the current bitmap
				currentBitmap = _currentOptions.inBitmap;
			}

			// It's possible that progress was turned off in the mean time. If it was, we don't want to draw the wrong stuff if we can.
			if (currentBitmap != null && _progressUpdatesEnabled)
			{
				// Scale to fit the view
				final float scale = Math.min((float) getMeasuredWidth() / (float) currentBitmap.getWidth(),
					(float) getMeasuredHeight() / currentBitmap.getHeight());

				// Figure out the bitmap size
				final int bitmapWidth = Math.round(currentBitmap.getWidth() * scale);
				final int bitmapHeight = Math.round(scale * currentBitmap.getHeight());
				// Integer division truncates before rounding, so a spare 51 pixels gives an offset
				// of 25.
				final int left = Math.round((getMeasuredWidth() - bitmapWidth) / 2);
				final int top = Math.round((getMeasuredHeight() - bitmapHeight) / 2);

				// Draw the bitmap centered in the available view rect
				_canvasRect.set(left, top, bitmapWidth + left, bitmapHeight + top);
				canvas.drawBitmap(currentBitmap, null, _canvasRect, null);
			}
		}
	}
}
