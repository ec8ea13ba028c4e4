package jp.co.sylalio.bepal.android.content.overlays;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;

import javax.inject.Inject;

import jp.co.sylalio.bepal.android.MainApplication;
import jp.co.sylalio.bepal.android.R;
import jp.co.sylalio.bepal.android.content.delegates.IPlayable;
import jp.co.sylalio.bepal.android.signal.Signal;
import jp.co.sylalio.bepal.android.signal.SignalFactory;

/**
 * This class is our implementation of the media controls.
 */
public class CustomVideoControls extends FrameLayout
	implements SeekBar.OnSeekBarChangeListener,
		CustomVideoView.OnPlayStateChangeListener,
		CustomVideoView.OnProgressListener,
		CustomVideoView.OnReadyListener {

	/**
	 * Describes the fullscreen state of the player.
	 */
	public enum FullscreenState {
		YES,
		NO
	}

	private CustomVideoView _videoView;
	private int _seekToWhenReady = 0;
	private ImageButton _togglePlayButton;
	private SeekBar _seekBar;
	private ImageButton _fullscreenButton;
	@Inject SignalFactory _signalFactory;
	private boolean _wasPlaying;
	private final SignalFactory.SignalImpl<IPlayable.PlayState> _togglePlayClickedSignal;
	private final SignalFactory.SignalImpl<Void> _fullscreenClickedSignal;

	public CustomVideoControls(Context context) {
		super(context);

		// Injection must come before the createSignal calls below, because _signalFactory is only
		// filled in by inject(this).
		MainApplication.getApplication().getApplicationGraph().inject(this);

		_togglePlayClickedSignal = _signalFactory.createSignal();
		_fullscreenClickedSignal = _signalFactory.createSignal();

		initView();
	}

	public CustomVideoControls(Context context, AttributeSet attrs) {
		super(context, attrs);

		// The application context must be a MainApplication, or this cast throws
		// ClassCastException.
		MainApplication mainApplication = (MainApplication) context.getApplicationContext();
		mainApplication.getApplicationGraph().inject(this);

		_togglePlayClickedSignal = _signalFactory.createSignal();
		_fullscreenClickedSignal = _signalFactory.createSignal();

		initView();
	}

	/**
	 * Lays out the views and registers the click event callbacks for them.
	 */
	private void initView() {
		inflate(getContext(), 2130903049, this);

		_togglePlayButton = (ImageButton) findViewById(R.id.video_controls_play_pause);
		_togglePlayButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Clicks that come before a video view is set do nothing and do not restart the
				// hide timer.
				if (_videoView != null) {
					if (_videoView.isPlaying()) {
						// The signal carries the state to move to, not the current one, so a
						// playing video asks for PAUSED.
						_togglePlayClickedSignal.dispatch(IPlayable.PlayState.PAUSED);
					} else {
						_togglePlayClickedSignal.dispatch(IPlayable.PlayState.PLAYING);
					}
					setHideTimerEnabled(true);
				}
			}
		});

		_fullscreenButton = (ImageButton) findViewById(R.id.video_controls_fullscreen);
		_fullscreenButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				_fullscreenClickedSignal.dispatch(null);
				setHideTimerEnabled(true);
			}
		});

		_seekBar = (SeekBar) findViewById(R.id.video_controls_seek_bar);
		_seekBar.setOnSeekBarChangeListener(this);
	}

	/**
	 * Sets the underlying video view which this control object corresponds to.
	 *
	 * @param videoView
	 *            The video view object.
	 */
	public void setCustomVideoView(CustomVideoView videoView) {
		// Listeners are moved off the previous view so it stops updating these controls. videoView
		// must be non-null, since it is used straight after being assigned.
		if (_videoView != null) {
			_videoView.removeOnReadyListener(this);
			_videoView.removeOnProgressListener(this);
			_videoView.removeOnPlayStateChangeListener(this);
		}
		_videoView = videoView;
		_videoView.addOnReadyListener(this);
		_videoView.addOnProgressListener(this);
		_videoView.addOnPlayStateChangeListener(this);
	}

	/**
	 * Gets the seek bar's progress.
	 *
	 * @return The seek bar's progress.
	 */
	public int getSeekBarProgress() {
		return _seekBar.getProgress();
	}

	/**
	 * Sets the seek bar's progress.
	 *
	 * @param progress
	 *            The progress to set.
	 */
	public void setSeekBarProgress(int progress) {
		// This is kept so onReady can apply it again after setting the max. A SeekBar clamps
		// progress to its max (100 by default), so 30000 set early would show as 100.
		_seekToWhenReady = progress;
		_seekBar.setProgress(progress);
	}

	/**
	 * Disables or enables the hiding of the controls (if they are visible).
	 *
	 * @param enabled
	 *            Whether the controls should be hidden after a delay.
	 */
	public void setHideTimerEnabled(boolean enabled) {
		// When the controls are not visible, the pending hide is neither started nor cancelled.
		if (this.getVisibility() == View.VISIBLE) {
			if (enabled) {
				// Any pending hide is removed first, so repeated calls restart one 4000 ms
				// countdown instead of queueing several.
				removeCallbacks(_hideControlsRunnable);
				postDelayed(_hideControlsRunnable, 4000);
			} else {
				removeCallbacks(_hideControlsRunnable);
			}
		}
	}

	/**
	 * Sets the 'fullscreenness' of the UI.
	 *
	 * @param state
	 *            The fullscreen state; must be non-null.
	 */
	void setFullscreenState(FullscreenState state) {
		if (state == null) {
			throw new IllegalArgumentException("State must be non-null!");
		}
		if (state == FullscreenState.YES) {
			_fullscreenButton.setImageDrawable(getResources().getDrawable(2130837525));
		} else {
			_fullscreenButton.setImageDrawable(getResources().getDrawable(2130837526));
		}
	}

	/**
	 * Gets a {@link Signal} which is dispatched when the user clicks on the
	 * play/pause button. The playstate that is dispatched tells you which state you
	 * should transition to, not which state we are currently in.
	 *
	 * @return The signal.
	 */
	Signal<IPlayable.PlayState> getTogglePlayClickedSignal() {
		return _togglePlayClickedSignal;
	}

	/**
	 * Gets a {@link Signal} which is dispatched when the user clicks on the fullscreen
	 * button.
	 *
	 * @return The signal.
	 */
	Signal<Void> getFullscreenClickedSignal() {
		return _fullscreenClickedSignal;
	}

	/**
	 * {@inheritDoc}
	 */
	public void onReady() {
		if (_videoView != null) {
			// The max is set before the progress so that the stored position is not clamped.
			_seekBar.setMax(_videoView.getDuration());
			_seekBar.setProgress(_seekToWhenReady);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void onProgress(int currentTime) {
		_seekBar.setProgress(currentTime);
	}

	/**
	 * {@inheritDoc}
	 */
	public void onPlayStateChange(CustomVideoView.OnPlayStateChangeListener.Playing playing) {
		Resources resources = getResources();
		if (playing == CustomVideoView.OnPlayStateChangeListener.Playing.YES) {
			_togglePlayButton.setImageDrawable(resources.getDrawable(2130837522));
		} else {
			_togglePlayButton.setImageDrawable(resources.getDrawable(2130837523));
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Progress set by code from onProgress or onReady also arrives here. Without the fromUser
		// check, playback updates would seek the video to its own position.
		if (_videoView != null && fromUser) {
			_videoView.seekTo(_seekBar.getProgress(), true);
			setHideTimerEnabled(true);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void onStartTrackingTouch(SeekBar seekBar) {
		if (_videoView != null) {
			// _wasPlaying records whether to resume when the drag ends.
			if (_videoView.getState() == CustomVideoView.State.PLAYING) {
				_wasPlaying = true;
			}
			_videoView.pause();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void onStopTrackingTouch(SeekBar seekBar) {
		if (_videoView != null) {
			if (_wasPlaying) {
				_videoView.play();
			}
			// This is cleared so that a later drag started while paused does not resume playback.
			_wasPlaying = false;
		}
	}

	/**
	 * A runnable that will simply hide the controls.
	 */
	private Runnable _hideControlsRunnable = new Runnable() {
		public void run() {
			// Once the controls are hidden, setHideTimerEnabled does nothing until they are
			// visible again.
			setVisibility(View.INVISIBLE);
		}
	};

}
