/*
 * Full-screen player for the video overlay held by the shared FolioViewModel. onCreate wires the
 * view model, the CustomVideoView and the CustomVideoControls. Each onResume prepares the video,
 * and onReady seeks to the stored time and starts playback when the model says it is playing or on
 * the first ready of an out-of-context video. onPause writes progress and playing state back to
 * the model without dispatching, and onDestroy dispatches them when finishing, so listeners of the
 * view model see the final state. Control signals and the model's playing signal drive play, pause
 * and exit, and analytics events go to the overlay's tracker.
 */
package jp.co.sylalio.bepal.android.content.overlays;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import javax.inject.Inject;

import jp.co.sylalio.bepal.android.MainApplication;
import jp.co.sylalio.bepal.android.R;
import jp.co.sylalio.bepal.android.analytics.overlays.VideoOverlayTracker;
import jp.co.sylalio.bepal.android.content.delegates.IPlayable;
import jp.co.sylalio.bepal.android.debug.log.DpsLog;
import jp.co.sylalio.bepal.android.debug.log.DpsLogCategory;
import jp.co.sylalio.bepal.android.foliomodel.VideoOverlay;
import jp.co.sylalio.bepal.android.folioview.model.ContentViewModel;
import jp.co.sylalio.bepal.android.folioview.model.FolioViewModel;
import jp.co.sylalio.bepal.android.folioview.model.VideoOverlayViewModel;
import jp.co.sylalio.bepal.android.instantviewing.InstantViewingUtils;
import jp.co.sylalio.bepal.android.signal.Signal;
import jp.co.sylalio.bepal.android.utils.DpsActivity;

public class FullscreenVideoActivity extends DpsActivity implements CustomVideoView.OnErrorListener,
    CustomVideoView.OnFinishedListener, CustomVideoView.OnReadyListener {
  private CustomVideoView _videoView = null;
  private CustomVideoControls _videoControls = null;

  /**
   * Set by the graph injection in the constructor, so it is ready before onCreate runs.
   */
  @Inject FolioViewModel _folioViewModel;
  @Inject InstantViewingUtils _instantViewingUtils;

  private VideoOverlayViewModel _videoViewModel;
  private VideoOverlayTracker _tracker;
  /**
   * onReady can run once per prepare, so this limits the automatic start of an out-of-context
   * video to the first ready.
   */
  private boolean _isFirstTimeBeingReady = true;
  /**
   * Re-armed on every resume so the first play press afterwards sends start analytics instead of
   * only a resume.
   */
  private boolean _needsAnalyticsStartEvent = false;

  public FullscreenVideoActivity() {
    // Injection happens at construction; the view model must already hold the fullscreen overlay,
    // or onCreate throws.
    MainApplication.getApplication().getApplicationGraph().inject(this);
  }

  @SuppressWarnings("ConstantConditions")
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Precondition: the shared view model must carry the overlay to show, otherwise the activity
    // cannot start.
    _videoViewModel = _folioViewModel.getFullscreenVideoOverlay();
    if (_videoViewModel == null) {
      throw new IllegalStateException("View model did not contain the video overlay");
    }
    _tracker = _videoViewModel.getTracker();
    // Paired with the remove in onDestroy.
    _videoViewModel.getIsPlayingChangedSignal().add(_isPlayingChangedHandler);

    VideoOverlay videoOverlay = _videoViewModel.model;

    setContentView(R.layout.activity_fullscreen_video);

    _videoView = (CustomVideoView)findViewById(R.id.fullscreen_videoView);
    _videoView.setDataUri(_instantViewingUtils.getRemoteUriIfNecessary(videoOverlay.uri));
    _videoView.addOnReadyListener(this);
    _videoView.addOnFinishedListener(this);
    _videoView.addOnErrorListener(this);

    _videoView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Taps show or hide the controls only when the overlay allows pausing; otherwise the
        // controls stay hidden.
        if (_videoViewModel.model.allowPause) {
          toggleControlVisibility();
        }
      }
    });

    _videoControls = (CustomVideoControls)findViewById(R.id.fullscreen_videoControls);
    _videoControls.setCustomVideoView(_videoView);
    // Controls start hidden and appear through toggleControlVisibility on a tap.
    _videoControls.setVisibility(View.INVISIBLE);
    // In this state the fullscreen button means leave, which _fullscreenButtonClickedHandler does
    // by finishing.
    _videoControls.setFullscreenState(CustomVideoControls.FullscreenState.YES);
    _videoControls.getFullscreenClickedSignal().add(_fullscreenButtonClickedHandler);
    _videoControls.getTogglePlayClickedSignal().add(_togglePlayButtonClickedHandler);

    if (_videoViewModel.getSeekTime() == _videoViewModel.getFinishedSeekTime()) {
      //The video was left at its end, so play it from the beginning.
      _videoViewModel.reset();
    }
  }

  @Override
  public void onReady() {
    // The seek time comes from the view model, so playback continues where the previous session or
    // pause left it.
    int seekTime = _videoViewModel.getSeekTime();
    _videoView.seekTo(seekTime, true);
    _videoControls.setSeekBarProgress(seekTime);

    // Example: an in-context video whose model says paused only seeks and waits for a press. An
    // out-of-context video plays on its first ready, but after a pause and resume cycle it plays
    // only if the model still says playing.
    if (_videoViewModel.isPlaying() || (!_videoViewModel.model.playInContext && _isFirstTimeBeingReady)) {
      // The start event is sent here, so the next play press does not send it again.
      _needsAnalyticsStartEvent = false;
      if (!_videoViewModel.model.playInContext) {
        _tracker.trackVideoStart(_videoView.getDuration(), _videoView.getProgress());
      }
      else {
        _tracker.trackVideoResume(_videoView.getProgress());
      }
      _videoView.play();
    }
    _isFirstTimeBeingReady = false;
  }

  @Override
  public void onFinishedPlaying() {
    _tracker.trackVideoStop(_videoView.getProgress());
    _videoViewModel.setFinishedSeekTime(_videoView.getProgress());
    _videoViewModel.reset();
    this.finish();
  }

  @Override
  protected  void onPause() {
    super.onPause();

    // Progress and state are read only from a prepared view.
    if (_videoView.isPrepared()) {
      _videoViewModel.setSeekTime(_videoView.getProgress(), _videoView, ContentViewModel.DispatchChange.NO);

      // A finishing activity also keeps its current playing state; the NO flag defers broadcasting
      // until onDestroy.
      if (isChangingConfigurations() || isFinishing()) {
        // Keep the video running if the device has been rotated.
        _videoViewModel.setPlaying(_videoView.getState() == CustomVideoView.State.PLAYING, _videoView, ContentViewModel.DispatchChange.NO);
      }
      else {
        // When sent to the background, the model records paused, so the next onReady does not
        // auto-play.
        _videoViewModel.setPlaying(false, _videoView, ContentViewModel.DispatchChange.NO);
      }
    }

    if (_videoView.getState() == CustomVideoView.State.PLAYING) {
      _tracker.trackVideoPause(_videoView.getProgress());
      _videoView.pause();
    }

    // The player is released on every pause; onResume prepares it again and onReady restores the
    // position.
    _videoView.unprepare();
  }

  @Override
  protected  void onResume() {
    super.onResume();
    // Every resume re-arms the start analytics for the next play press.
    _needsAnalyticsStartEvent = true;
    _videoView.prepare();
  }

  @Override
  protected  void onDestroy() {
    super.onDestroy();

    // On rotation the activity is destroyed without finishing, so nothing is dispatched and no
    // stop is tracked; the new instance reads the stored state.
    if (this.isFinishing()) {
      // Re-sets the same values with DispatchChange.YES only to broadcast what onPause stored
      // silently.
      _videoViewModel.setPlaying(_videoViewModel.isPlaying(), _videoView, ContentViewModel.DispatchChange.YES);
      _videoViewModel.setSeekTime(_videoViewModel.getSeekTime(), _videoView, ContentViewModel.DispatchChange.YES);
      // In-context videos track no stop here.
      if (!_videoViewModel.model.playInContext) {
        _tracker.trackVideoStop(_videoView.getProgress());
      }
    }

    // The CustomVideoView was unprepared in onPause(), so this just tidies up.
    _videoView.close();
    _videoViewModel.getIsPlayingChangedSignal().remove(_isPlayingChangedHandler);
  }

  @Override
  public void finish() {
    super.finish();
    // Zero animations give the exit no transition.
    overridePendingTransition(0, 0);
  }

  @Override
  protected void onNewIntent(Intent intent) {
    // A new intent rebuilds the activity so onCreate reads the view model's current overlay again.
    this.recreate();
  }

  @Override
  public void onError(MediaPlayer mediaPlayer, int what, int extra) {
    DpsLog.e(DpsLogCategory.VIDEO, "An error occured while rendering fullscreen video (what=%d, extra=%d).", what, extra);
    // An error ends the session just like reaching the end: stop is tracked, the model is reset
    // and the activity finishes.
    onFinishedPlaying();
  }

  @Override
  public boolean dispatchTouchEvent(MotionEvent ev) {
    // The event goes to the views first. While a finger is down on visible controls their hide
    // timer is paused, and it restarts on release, so they do not hide mid-touch.
    boolean retVal = super.dispatchTouchEvent(ev);
    if (_videoControls.getVisibility() == View.VISIBLE) {
      if (ev.getAction() == MotionEvent.ACTION_DOWN) {
        _videoControls.setHideTimerEnabled(false);
      }
      else if (ev.getAction() == MotionEvent.ACTION_UP) {
        _videoControls.setHideTimerEnabled(true);
      }
    }
    return retVal;
  }

  @Override
  protected void onStop() {
    super.onStop();
    // Finishing is handled in onDestroy and rotation keeps the session, so only plain
    // backgrounding reports a stop here.
    if (!isChangingConfigurations() && !isFinishing()) { //The activity was left without being finished
      _tracker.trackVideoStop(_videoView.getProgress());
    }
  }

  private Signal.Handler<Void> _fullscreenButtonClickedHandler = new Signal.Handler<Void>() {
    @Override
    public void onDispatch(Void None) {
      FullscreenVideoActivity.this.finish();
    }
  };

  private final Signal.Handler<Object> _isPlayingChangedHandler = new Signal.Handler<Object>() {
    @Override
    public void onDispatch(Object isPlayingSetterObject) {
      // Changes made with _videoView as the setter come from this activity and are ignored.
      if (isPlayingSetterObject != _videoView) {
        //Video has been paused somewhere else. Close and finish.
        if (!_videoViewModel.isPlaying()) {
          _videoView.close();
          FullscreenVideoActivity.this.finish();
        }
      }
    }
  };

  private final Signal.Handler<IPlayable.PlayState> _togglePlayButtonClickedHandler = new Signal.Handler<IPlayable.PlayState>() {
    @Override
    public void onDispatch(IPlayable.PlayState playState) {
      switch (playState) {
        case PLAYING:
          // The first play after a resume sends trackStart and tries trackVideoStart; if that
          // returns false, a resume is tracked instead.
          if (_needsAnalyticsStartEvent) {
            _needsAnalyticsStartEvent = false;
            _tracker.trackStart(false);
            if (!_tracker.trackVideoStart(_videoView.getDuration(), _videoView.getProgress())) {
              _tracker.trackVideoResume(_videoView.getProgress());
            }
          }
          else {
            _tracker.trackVideoResume(_videoView.getProgress());
          }
          _videoView.play();
          break;
        case PAUSED:
          _tracker.trackVideoPause(_videoView.getProgress());
          _videoView.pause();
          break;
        default:
          // Only PLAYING and PAUSED are handled; any other state throws.
          throw new IllegalArgumentException("Unexpected play state: " + playState);
      }
    }
  };

  private void toggleControlVisibility() {
    // Every tap that toggles the controls sends trackStart(false).
    _tracker.trackStart(false);
    if (_videoControls.getVisibility() == View.VISIBLE) {
      // The timer is stopped before hiding and started only after showing, so auto-hide runs only
      // while the controls are visible.
      _videoControls.setHideTimerEnabled(false);
      _videoControls.setVisibility(View.INVISIBLE);
    }
    else {
      _videoControls.setVisibility(View.VISIBLE);
      _videoControls.setHideTimerEnabled(true);
    }
  }
}
