package jp.co.sylalio.bepal.android.content.overlays;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.os.Build;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import javax.inject.Inject;

import jp.co.sylalio.bepal.android.MainApplication;
import jp.co.sylalio.bepal.android.R;
import jp.co.sylalio.bepal.android.analytics.overlays.ITrackableOverlay;
import jp.co.sylalio.bepal.android.analytics.overlays.OverlayTracker;
import jp.co.sylalio.bepal.android.analytics.overlays.VideoOverlayTracker;
import jp.co.sylalio.bepal.android.content.IPlayableContent;
import jp.co.sylalio.bepal.android.content.MediaPlaybackManager;
import jp.co.sylalio.bepal.android.content.delegates.ContentPlayDelegate;
import jp.co.sylalio.bepal.android.content.delegates.IContentLifecycle;
import jp.co.sylalio.bepal.android.content.delegates.IPlayable;
import jp.co.sylalio.bepal.android.content.overlays.binding.IOverlayActionTarget;
import jp.co.sylalio.bepal.android.content.overlays.binding.OverlayBindingActionService;
import jp.co.sylalio.bepal.android.debug.log.DpsLog;
import jp.co.sylalio.bepal.android.debug.log.DpsLogCategory;
import jp.co.sylalio.bepal.android.foliomodel.Dimension;
import jp.co.sylalio.bepal.android.foliomodel.OnEventOverlayBinding;
import jp.co.sylalio.bepal.android.foliomodel.OverlayAction;
import jp.co.sylalio.bepal.android.foliomodel.PauseOverlayAction;
import jp.co.sylalio.bepal.android.foliomodel.StartOverlayAction;
import jp.co.sylalio.bepal.android.foliomodel.StopOverlayAction;
import jp.co.sylalio.bepal.android.foliomodel.VideoOverlay;
import jp.co.sylalio.bepal.android.folioview.controller.WindowLocation;
import jp.co.sylalio.bepal.android.folioview.gesture.FolioViewGestureDetector;
import jp.co.sylalio.bepal.android.folioview.gesture.HasOnDoubleTapListener;
import jp.co.sylalio.bepal.android.folioview.gesture.HasOnGestureListener;
import jp.co.sylalio.bepal.android.folioview.gesture.OnGestureListener;
import jp.co.sylalio.bepal.android.folioview.model.ContentViewModel;
import jp.co.sylalio.bepal.android.folioview.model.FolioViewModel;
import jp.co.sylalio.bepal.android.folioview.model.VideoOverlayViewModel;
import jp.co.sylalio.bepal.android.instantviewing.InstantViewingUtils;
import jp.co.sylalio.bepal.android.model.Article;
import jp.co.sylalio.bepal.android.model.Orientation;
import jp.co.sylalio.bepal.android.signal.Signal;
import jp.co.sylalio.bepal.android.signal.SignalFactory;
import jp.co.sylalio.bepal.android.utils.ActivityLifecycleService;
import jp.co.sylalio.bepal.android.utils.concurrent.BackgroundExecutor;
import jp.co.sylalio.bepal.android.utils.concurrent.ThreadUtils;

/**
 * Overlay which displays inline video as well as trigger continuous video playback within folio
 * page.
 */
public class VideoOverlayView extends FrameLayout implements ITrackableOverlay,
		IPlayableContent, CustomVideoView.OnErrorListener, CustomVideoView.OnFinishedListener,
		CustomVideoView.OnPlayStateChangeListener, CustomVideoView.OnReadyListener, IOverlayView,
		IOverlayActionTarget, HasOnDoubleTapListener, HasOnGestureListener {

	@Inject
	FolioViewGestureDetector _gestureDetector;
	@Inject
	FolioViewModel _folioViewModel;
	@Inject
	BackgroundExecutor _executor;
	@Inject
	MediaPlaybackManager _mediaManager;
	@Inject
	ThreadUtils _threadUtils;
	@Inject
	InstantViewingUtils _instantViewingUtils;

	private final VideoOverlayViewModel _videoViewModel;
	private final Orientation _orientation;

	private final OverlayLifecycleDelegate _lifecycleDelegate;
	private final VideoOverlayTracker _tracker;
	private final ContentPlayDelegate _playDelegate;
	private final Article _article;

	private CustomVideoView _videoView = null;
	private CustomVideoControls _videoControls = null;
	private View _videoContainer = null;

	private boolean _listeningToViewModel = false;
	private ExecutionDelegate _currentExecutionDelegate = null;
	private boolean _hasPlayedSinceLastReset = false;
	private boolean _launchingFullScreen = false;

	public VideoOverlayView(Context context, Article article,
			VideoOverlayViewModel model, Orientation orientation,
			OverlayBindingActionService actionManager,
			ActivityLifecycleService activityLifecycleService,
			SignalFactory signalFactory) {
		super(context);

		_article = article;
		_videoViewModel = model;
		_orientation = orientation;

		// Injection must come before initView and before the delegates, which use
		// _instantViewingUtils, _threadUtils and _executor.
		MainApplication.getApplication().getApplicationGraph().inject(this);

		_tracker = _videoViewModel.getTracker();

		initView();

		if (_videoViewModel.model.contentDescriptionForAutomation != null) {
			setContentDescription(_videoViewModel.model.contentDescriptionForAutomation);
		}

		_playDelegate = new ContentPlayDelegate(this) {

			@Override
			public boolean play() {
				// Overlays that are not played in place always forward the call, even when
				// super.play() refuses, so a play request still launches the full-screen activity.
				if (super.play() || !_videoViewModel.model.playInContext) {
					_threadUtils.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							VideoOverlayView.this.play();
						}
					});
					return true;
				}
				return false;
			}

			@Override
			public boolean pause() {
				if (super.pause()) {
					_threadUtils.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							VideoOverlayView.this.pause();
						}
					});
					return true;
				}
				return false;
			}

			@Override
			public void release() {
				super.release();
				_threadUtils.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						VideoOverlayView.this.release();
					}
				});
			}

			@Override
			public boolean reset() {
				if (super.reset()) {
					_threadUtils.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							VideoOverlayView.this.reset();
						}
					});
					return true;
				}
				return false;
			}

			@Override
			public boolean changeVolume(float volume) {
				return super.changeVolume(volume);
			}

		};

		_lifecycleDelegate = new OverlayLifecycleDelegate(this, actionManager,
				_videoViewModel.model.autoStart,
				_videoViewModel.model.autoStartDelay, _executor,
				activityLifecycleService, signalFactory) {
			@Override
			public void onNear(int subPriority, WindowLocation location) {
				super.onNear(subPriority, location);
				// Starts mirroring the model before the overlay comes into view.
				VideoOverlayView.this.prepare();
			}

			@Override
			public void onInView() {
				super.onInView();
				_tracker.trackView();
				VideoOverlayView.this.prepare();
			}

			@Override
			public void onAutoStart() {
				_tracker.trackStart(true);
				VideoOverlayView.this.getPlayDelegate().play();
			}

			@Override
			public void onExitFar() {
				super.onExitFar();
				VideoOverlayView.this.unload();
			}

			@Override
			public void onUnfocus() {
				super.onUnfocus();
				_playDelegate.reset();
				// Resets first so the video is rewound and hidden, then detaches from the model.
				VideoOverlayView.this.unload();
			}

			@Override
			public IContentLifecycle.ReadyState getReadyState() {
				return IContentLifecycle.ReadyState.FULL;
			}

			@Override
			public boolean addVisibilityBlocker(Object blocker) {
				// While playing, visibility blockers are refused so the video keeps running.
				if (_playDelegate.getPlayState() != IPlayable.PlayState.PLAYING) {
					return super.addVisibilityBlocker(blocker);
				}
				return false;
			}

		};

		// If the shared view model already records playback, it resumes here.
		if (_videoViewModel.isPlaying()) {
			_playDelegate.play();
		}
	}

	/**
	 * Builds the initial view components required to render the overlay
	 */
	private void initView() {
		Rect bounds = (_orientation == Orientation.PORTRAIT) ? _videoViewModel.model.portraitBounds
				: _videoViewModel.model.landscapeBounds;
		// With no bounds for this orientation, the view stays empty and its child fields stay
		// null.
		if (bounds == null) {
			DpsLog.e(DpsLogCategory.OVERLAYS,
					"VideoOverlayView: called for non-existent orientation");
			return;
		}
		// set the container size based on the video size
		setLayoutParams(new FrameLayout.LayoutParams(bounds.width(), bounds
				.height()));

		// inflate the custom video view and find the components declared in
		// layout
		inflate(getContext(), R.layout.video_overlay, this);
		_videoControls = (CustomVideoControls) findViewById(R.id.videoControls);

		// Only in-place playback gets a video view and these handlers; otherwise _videoView stays
		// null.
		if (_videoViewModel.model.playInContext) {
			_videoView = (CustomVideoView) findViewById(R.id.videoView);
			_videoView.setDataUri(_instantViewingUtils.getRemoteUriIfNecessary(_videoViewModel.model.uri));
			_videoView.addOnFinishedListener(this);
			_videoView.addOnReadyListener(this);
			_videoView.addOnErrorListener(this);
			_videoView.addOnPlayStateChangeListener(this);

			_videoView.setSize(new Dimension(bounds.width(), bounds.height()));
			_videoControls.setCustomVideoView(_videoView);

			_videoControls.getTogglePlayClickedSignal().add(
					_togglePlayClickedHandler);
			_videoControls.getFullscreenClickedSignal().add(
					_fullScreenClickedHandler);
			_videoView.getCreatingMediaPlayerSignal().add(
					_creatingMediaPlayerHandler);
		}

		_videoContainer = findViewById(R.id.videoView_interior);

		// Both start hidden. playVideo shows the container, and the controls appear only through
		// taps.
		_videoContainer.setVisibility(View.INVISIBLE);
		_videoControls.setVisibility(View.INVISIBLE);
	}

	/**
	 * Toggle the play state of the video based on the state provided by the
	 * custom video controls.
	 */
	private final Signal.Handler<IPlayable.PlayState> _togglePlayClickedHandler = new Signal.Handler<IPlayable.PlayState>() {
		@Override
		public void onDispatch(IPlayable.PlayState state) {
			if (state == IPlayable.PlayState.PLAYING) {

				// If the video sits at its finished position, rewind to 0 so that PLAYING restarts
				// it rather than ending at once.
				if (_videoView.getProgress() == _videoViewModel
						.getFinishedSeekTime()) {
					_videoView.seekTo(0, true);
				}

				_playDelegate.play();
			} else if (state == IPlayable.PlayState.PAUSED) {
				_playDelegate.pause();
			} else {
				// The controls are expected to dispatch only PLAYING or PAUSED.
				throw new IllegalArgumentException("Unexpected play state: "
						+ state);
			}
		}
	};

	/**
	 * Launch the full-screen video activity, preceded by cleaning things up.
	 */
	private final Signal.Handler<Void> _fullScreenClickedHandler = new Signal.Handler<Void>() {
		@Override
		public void onDispatch(Void ignored) {
			launchFullScreenActivity();
		}
	};

	private final Signal.Handler<CustomVideoView> _creatingMediaPlayerHandler = new Signal.Handler<CustomVideoView>() {
		@Override
		public void onDispatch(CustomVideoView effector) {
			// Each new player makes this overlay the focused content; launchFullScreenActivity
			// clears it with null.
			_mediaManager.setFocusContent(VideoOverlayView.this);
		}
	};

	/**
	 * Handles the change in seek time from other views.
	 */
	private final Signal.Handler<CustomVideoView> _seekChangedHandler = new Signal.Handler<CustomVideoView>() {
		@Override
		public void onDispatch(CustomVideoView effector) {
			// Changes dispatched by this overlay's own video view are ignored. If another view
			// left the video at its finished time and hideWhenFinishedPlaying is set, the overlay
			// resets instead of seeking.
			if (effector != _videoView) {
				if (_videoViewModel.getSeekTime() == _videoViewModel
						.getFinishedSeekTime() && _videoViewModel.model.hideWhenFinishedPlaying) {
					_playDelegate.reset();
				} else {
					int seekTime = _videoViewModel.getSeekTime();
					_videoView.seekTo(seekTime, true);
					_videoControls.setSeekBarProgress(seekTime);
				}
			}
		}
	};

	/**
	 * Handles change in play state from other views.
	 */
	private final Signal.Handler<Object> _isPlayingChangedHandler = new Signal.Handler<Object>() {
		@Override
		public void onDispatch(Object effector) {
			// Only changes from other views are mirrored. Playback follows the model only for
			// in-place video; otherwise this pauses.
			if (effector != _videoView) {
				if (_videoViewModel.isPlaying()
						&& _videoViewModel.model.playInContext) {
					_playDelegate.play();
				} else {
					_playDelegate.pause();
				}
			}
		}
	};

	@Override
	public boolean setLayerType(int layerType) {
		return false;
	}

	@Override
	public int getMemoryEstimate(IContentLifecycle.LifecycleState state) {
		return 0;
	}

	/**
	 * Manually plays the video and updates the lifecycle state to indicate that
	 * we have been started by the user rather than automatically - if the video
	 * property indicates that it should be played in place.
	 */
	private void play() {
		// Play requests outside IN_VIEW are dropped here, even though the play delegate has
		// already returned true.
		if (_lifecycleDelegate.getLifecycleState() == IContentLifecycle.LifecycleState.IN_VIEW) {
			_tracker.trackStart(false);

			// A manual play cancels any pending overlay action, so that action is never reported
			// done.
			if (_currentExecutionDelegate != null) {
				_currentExecutionDelegate.cancel();
				_currentExecutionDelegate = null;
			}

			// After this, onReady no longer seeks to the model's seek time, and a tap toggles the
			// video instead of restarting it.
			_hasPlayedSinceLastReset = true;

			_lifecycleDelegate.manuallyStart();

			if (_videoViewModel.model.playInContext) {
				playVideo();
			} else {
				launchFullScreenActivity();
			}
		}
	}

	/**
	 * Launches the full-screen video activity after pausing the inline video
	 * and storing current play status for use in fullscreen
	 */
	private void launchFullScreenActivity() {
		boolean isPlaying = _videoViewModel.isPlaying();

		if (_videoViewModel.model.playInContext) {
			if (_videoView.isPrepared()) {
				// The player's own state is used only once it is prepared; before that, the
				// model's flag is kept.
				isPlaying = _videoView.getState() == CustomVideoView.State.PLAYING;
			}

			_videoView.pause();
		} else {
			// Video that is not played in place always starts playing in full screen.
			isPlaying = true;
		}

		// The flag is true only while startActivity runs, so a release() that runs synchronously
		// during the launch does not record a video stop.
		_launchingFullScreen = true;

		// manually set the state based on internal state of the video to
		// allow the fullscreen activity to use these values to trigger the
		// playback there
		_mediaManager.setFocusContent(null);
		// DispatchChange.NO writes the state for the full-screen activity without firing the view
		// model's change signals.
		_videoViewModel.setPlaying(isPlaying,
				_videoView, ContentViewModel.DispatchChange.NO);
		_videoViewModel.setSeekTime(
				_videoControls.getSeekBarProgress(), _videoView, ContentViewModel.DispatchChange.NO);

		_folioViewModel.setFullscreenVideoOverlay(_videoViewModel);

		Intent videoIntent = new Intent(getContext(),
				FullscreenVideoActivity.class);
		// REORDER_TO_FRONT brings an existing full-screen activity forward instead of stacking a
		// new one.
		videoIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

		getContext().startActivity(videoIntent);

		_launchingFullScreen = false;
	}

	/**
	 * Simply prepares the video container to be visible and play the
	 * video.
	 */
	private void playVideo() {
		_videoContainer.setVisibility(View.VISIBLE);

		// An unprepared player is not tracked here; onReady tracks the start once it is READY and
		// playing.
		if (_videoView.getState() != CustomVideoView.State.UNPREPARED) {
			_tracker.trackVideoStart(_videoView.getDuration(),
					_videoView.getProgress());
		}

		_videoView.play();
	}

	/**
	 * Simple executes pause on the video and dispatches a change in the
	 * state signal.
	 */
	private void pause() {
		if (_videoViewModel.model.playInContext) {
			_videoView.pause();
		}

		// The YES dispatch lets other views mirror the pause. The model is updated even when there
		// is no inline player.
		_videoViewModel.setPlaying(false, _videoView, ContentViewModel.DispatchChange.YES);
	}

	/**
	 * Unprepare the video view to release the handle and other resources it
	 * uses.
	 */
	private void release() {
		if (_videoViewModel.model.playInContext) {
			// No stop is tracked for an unprepared player or during a full-screen launch.
			if (_videoView.getState() != CustomVideoView.State.UNPREPARED
					&& !_launchingFullScreen) {
				_tracker.trackVideoStop(_videoView.getProgress());
			}

			_videoView.unprepare();
		}
	}

	/**
	 * Resets all indication that the video has been played and rewinds and
	 * hides the video.
	 */
	private void reset() {
		if (_currentExecutionDelegate != null) {
			_currentExecutionDelegate.cancel();
			_currentExecutionDelegate = null;
		}

		_hasPlayedSinceLastReset = false;

		if (_videoViewModel.model.playInContext) {
			// The stop is tracked before rewinding so that the reported progress is where playback
			// stopped.
			_tracker.trackVideoStop(_videoView.getProgress());

			_videoView.pause();
			_videoView.seekTo(0, false);

			_videoControls.setVisibility(View.INVISIBLE);
			_videoContainer.setVisibility(View.INVISIBLE);
		}

		_videoViewModel.reset();
	}

	/**
	 * Sets the finished seek time to the last progress of the video and either
	 * resets or pauses playback
	 */
	@Override
	public void onFinishedPlaying() {
		// When the video hides on finish, reset() tracks the stop instead.
		if (_videoViewModel.model.playInContext
				&& !_videoViewModel.model.hideWhenFinishedPlaying) {
			_tracker.trackVideoStop(_videoView.getProgress());
		}

		// The finished time is stored before reset or pause so that the toggle and seek handlers
		// can later compare positions against it.
		_videoViewModel.setFinishedSeekTime(_videoView.getProgress());

		if(_videoViewModel.model.hideWhenFinishedPlaying){
			_playDelegate.reset();
		}else{
			_playDelegate.pause();	
		}

		// A pending StartOverlayAction is reported done only here, when playback finishes, not
		// when it starts.
		if (_currentExecutionDelegate != null) {
			_currentExecutionDelegate.done();
			_currentExecutionDelegate = null;
		}
	}

	/**
	 * Returns the model for the overlay
	 * 
	 * @return {@link VideoOverlay} model for the view
	 */
	@Override
	public VideoOverlay getData() {
		return _videoViewModel.model;
	}

	/**
	 * Returns the parent article of this video overlay
	 * 
	 * @return {@link Article} parent containing video overlay.
	 */
	@Override
	public Article getArticle() {
		return _article;
	}

	/**
	 * Tracks the video start if it is already playing and, if the video has not
	 * been played since the last reset, seeks to the view model's seek time.
	 */
	@Override
	public void onReady() {
		if (_videoViewModel.model.playInContext) {
			if (_videoView.getState() == CustomVideoView.State.READY && _videoView.isPlaying()) {
				_tracker.trackVideoStart(_videoView.getDuration(),
						_videoView.getProgress());
			}
		}
		// Seeks to the stored seek time only before the first play since the last reset, so a
		// position set elsewhere is restored without overriding later in-place seeking.
		if (!_hasPlayedSinceLastReset
				&& _videoViewModel.getSeekTime() != _videoView.getProgress()) {
			_videoView.seekTo(_videoViewModel.getSeekTime(), true);
		}
	}

	/**
	 * Triggers a particular action defined by {@link OverlayAction} based on the
	 * content of the action. Cancels any previous video play actions so that
	 * the new one will complete playback.
	 */
	@Override
	public void executeAction(OverlayAction action,
			ExecutionDelegate delegate, OnEventOverlayBinding.Type triggerType) {

		// if user already has started the video, we don't want to trigger the
		// auto-play to run again
		if (action instanceof StartOverlayAction) {
			// A start action is ignored while the in-place video is already playing. Otherwise it
			// replaces and cancels any earlier pending delegate, and play is posted to the view's
			// queue.
			if (!_videoViewModel.model.playInContext
					|| !_videoView.isPlaying()) {
				if (_currentExecutionDelegate != null) {
					_currentExecutionDelegate.cancel();
				}

				_currentExecutionDelegate = null;
				post(new Runnable() {
					@Override
					public void run() {
						_playDelegate.play();
						// Kept after play(), which cancels the delegate of a pending action.
						_currentExecutionDelegate = delegate;
					}
				});
			}
		} else if (action instanceof PauseOverlayAction) {
			post(new Runnable() {

				@Override
				public void run() {
					_playDelegate.pause();
				}

			});
			// Pause and stop actions report done immediately, before the posted call runs.
			delegate.done();
		} else if (action instanceof StopOverlayAction) {
			post(new Runnable() {

				@Override
				public void run() {
					_playDelegate.reset();
				}
			});
			delegate.done();
		}
	}

	@Override
	public OnGestureListener getOnGestureListener() {
		return _gestureListener;
	}

	@Override
	public GestureDetector.OnDoubleTapListener getOnDoubleTapListener() {
		return _gestureListener;
	}

	/**
	 * Returns tracking object for video overlay tracking
	 * 
	 * @return Tracker for the overlay
	 */
	@Override
	public OverlayTracker getTracker() {
		return _tracker;
	}

	private final OnGestureListener.SimpleOnGestureListener _gestureListener = new OnGestureListener.SimpleOnGestureListener() {

		/**
		 * Disables the timer to hide the video controls if the controls are
		 * present.
		 */
		@Override
		public boolean onDown(MotionEvent e) {
			// The hide timer is held while a finger is down and re-enabled in onUp, so the
			// controls stay up during a touch.
			if (_videoControls.getVisibility() == View.VISIBLE) {
				_videoControls.setHideTimerEnabled(false);
			}
			return true;
		}

		/**
		 * Enables the timer to hide the video controls if the controls are
		 * present.
		 */
		@Override
		public boolean onUp(MotionEvent e) {
			if (_videoControls.getVisibility() == View.VISIBLE) {
				_videoControls.setHideTimerEnabled(true);
			}
			return false;
		}

		/**
		 * Toggles display of controls or play on tap depending on whether
		 * hideControls or not.
		 * 
		 * If videos allowPause == false, we block processing of this method and
		 * let the video continue running.
		 */
		@Override
		public boolean onSingleTapConfirmed(MotionEvent event) {
			// If allowPause == false, block the process and return to allow
			// videos to continue playing
			if (!_videoViewModel.model.allowPause) {
				if (!_videoViewModel.model.playInContext
						|| !_videoViewModel.model.autoStart) {
					DpsLog.w(DpsLogCategory.VIDEO,
							"video properties invalid: allowPause == false preconditions not met");
				} else {
					return false;
				}

			}
			// The first tap after a reset starts playback. For video that is not played in place,
			// every tap starts playback.
			if (!_videoViewModel.model.playInContext || !_hasPlayedSinceLastReset) {
				_playDelegate.play();
			} else {
				if (!_videoViewModel.model.allowPause) {
					if (!_videoViewModel.model.playInContext
							|| !_videoViewModel.model.autoStart) {
						DpsLog.w(DpsLogCategory.VIDEO,
								"Video authoring is incorrect: video does not support allowPause == false");
					} else {

						// do nothing
						return false;
					}
				}

				// With showControlsByDefault, a tap toggles the controls and restarts their hide
				// timer. Without it, a tap toggles between play and pause.
				if (_videoViewModel.model.showControlsByDefault) {
					_tracker.trackStart(false);

					int newVisibility = _videoControls.getVisibility() == View.VISIBLE ? View.INVISIBLE
							: View.VISIBLE;
					_videoControls.setVisibility(newVisibility);

					if (_videoControls.getVisibility() == View.VISIBLE) {
						_videoControls.setHideTimerEnabled(true);
					}
				} else {
					if (_videoView.getState() == CustomVideoView.State.PLAYING) {
						_playDelegate.pause();
					} else {
						_playDelegate.play();
					}
				}
			}
			return true;
		}

	};

	/**
	 * Reports the error, cancels any pending action and, if the player could
	 * be paused, unloads the video and rewinds it.
	 */
	@Override
	public void onError(MediaPlayer mp, int what, int extra) {

		DpsLog.e(
				DpsLogCategory.VIDEO,
				"An error occurred rendering video overlay (what=%d, extra=%d) (id = %s)",
				what, extra, _videoViewModel.model.id);

		if (_currentExecutionDelegate != null) {
			_currentExecutionDelegate.cancel();
			_currentExecutionDelegate = null;
		}

		// If there is an error, attempt to pause the player so any other
		// overlays don't get blocked by still false visibility states
		if (_playDelegate.pause()) {
			unload();
			_videoView.seekTo(0, false);
		}
	}

	@Override
	public OverlayLifecycleDelegate getLifecycleDelegate() {
		return _lifecycleDelegate;
	}

	@Override
	public IPlayable getPlayDelegate() {
		return _playDelegate;
	}

	@Override
	public void onPlayStateChange(final CustomVideoView.OnPlayStateChangeListener.Playing state) {
		if (_videoViewModel.model.playInContext) {
			// Player state changes are mirrored into the play delegate and tracked as pause or
			// resume.
			if (state == CustomVideoView.OnPlayStateChangeListener.Playing.NO) {
				_playDelegate.pause();
				_tracker.trackVideoPause(_videoView.getProgress());
			} else {
				_playDelegate.play();
				_tracker.trackVideoResume(_videoView.getProgress());
			}
		}
	}

	@Override
	public void onWindowSystemUiVisibilityChanged(int visibility) {
		// work-around for the video freezing in JB fullscreen mode
		if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN &&
				_videoView != null &&
				_videoView.isPlaying() &&
				(visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0) {
			this.postDelayed(new Runnable() {
				@Override
				public void run() {
					DpsLog.d(DpsLogCategory.ACTIVITY, "Invalidating video to prevent freezing.");
					_videoView.invalidate();
				}
			}, 400);
		}
	}

	/**
	 * Closes the video and stops listening to model updates, but does NOT
	 * reset the view.
	 */
	public void unload() {
		if (_videoViewModel.model.playInContext) {
			_videoView.close();

			// The flag prevents removing handlers that were never added; prepare() adds them
			// again.
			if (_listeningToViewModel) {
				_videoViewModel.getSeekTimeChangedSignal().remove(
						_seekChangedHandler);
				_videoViewModel.getIsPlayingChangedSignal().remove(
						_isPlayingChangedHandler);
				_listeningToViewModel = false;
			}
		}
	}

	@Override
	public View getView() {
		return this;
	}

	/**
	 * Starts listening to seek time and play state changes of the view model.
	 */
	private void prepare() {
		// The flag keeps onNear and onInView from adding the handlers twice.
		if (_videoViewModel.model.playInContext && !_listeningToViewModel) {
			_videoViewModel.getSeekTimeChangedSignal().add(_seekChangedHandler);
			_videoViewModel.getIsPlayingChangedSignal().add(
					_isPlayingChangedHandler);
			_listeningToViewModel = true;
		}
	}

}
