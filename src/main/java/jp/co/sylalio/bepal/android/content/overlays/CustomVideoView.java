/*
 * Plays a video from a URI through a MediaPlayer that renders into a child TextureView, and passes
 * ready, finished, progress, error and play-state events to lists of listeners. Control runs from
 * prepare, which adds the TextureView, to onSurfaceTextureAvailable and createMediaPlayer, then
 * through prepareAsync to onPrepared, which seeks to the saved position, sets READY and starts
 * playback if play was asked for earlier. The State field gates nearly every method, and only
 * setState notifies play-state listeners. unprepare releases the player but keeps the TextureView
 * and a bitmap of the last frame, which dispatchDraw paints over the child until playback or a new
 * preparation drops it; close discards all of these. Layout scales the TextureView to fit inside
 * the view at the video's aspect ratio and centers it.
 */
package jp.co.sylalio.bepal.android.content.overlays;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

import jp.co.sylalio.bepal.android.MainApplication;
import jp.co.sylalio.bepal.android.debug.log.DpsLog;
import jp.co.sylalio.bepal.android.debug.log.DpsLogCategory;
import jp.co.sylalio.bepal.android.foliomodel.Dimension;
import jp.co.sylalio.bepal.android.signal.Signal;
import jp.co.sylalio.bepal.android.signal.SignalFactory;
import jp.co.sylalio.bepal.android.utils.MediaUtils;

/**
 * Can be used basically like a VideoView, but with some additional stuff:
 * <p>
 * <ul>
 * <li>Allows multiple listeners for the onReady event
 * <li>Allows multiple listeners for the onFinishedPlaying event
 * <li>Allows multiple listeners for progress events
 * <li>Allows multiple listeners for errors
 * <li>Allows basic logging
 * <li>Allows listeners for state changes
 * <li>Allows for setDataUri to be called outside of the constructor
 * </ul>
 */
public class CustomVideoView extends ViewGroup
    implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, TextureView.SurfaceTextureListener {

  /**
   * isPrepared is true only for READY and PLAYING; _state is null only until the constructor's
   * first setState.
   */
  public enum State {
    UNPREPARED, PREPARING, READY, PLAYING
  }

  /**
   * CALLBACK: Implement
   */
  public interface OnPlayStateChangeListener {
    /**
     * YES is sent when the view enters PLAYING, NO when it leaves PLAYING for any other state.
     */
    enum Playing {
      YES, NO
    }

    void onPlayStateChange(Playing playing);
  }

  /**
   * CALLBACK: Implement
   */
  public interface OnErrorListener {
    /**
     * mp is null when createMediaPlayer failed before a player existed.
     */
    void onError(MediaPlayer mp, int what, int extra);
  }

  /**
   * CALLBACK: Implement
   */
  public interface OnProgressListener {
    /**
     * Called about every 300 ms while playing, and also after a seek, after preparation and on
     * unprepare.
     */
    void onProgress(int milliseconds);
  }

  /**
   * CALLBACK: Implement
   */
  public interface OnFinishedListener {
    /**
     * By the time this runs the view is already READY and pause has run.
     */
    void onFinishedPlaying();
  }

  /**
   * CALLBACK: Implement
   */
  public interface OnReadyListener {
    /**
     * Runs after the state becomes READY and before any deferred play starts.
     */
    void onReady();
  }



  /**
   * Filled by the graph injection in the constructor, which must come before these fields are
   * read.
   */
  @Inject
  SignalFactory _signalFactory;
  @Inject
  MediaUtils _mediaUtils;
  /**
   * Non-null from createMediaPlayer until unprepare, close or a creation failure; onPrepared
   * compares callbacks against it to skip stale players.
   */
  private MediaPlayer _mediaPlayer = null;
  private TextureView _textureView = null;
  /**
   * Wraps the TextureView's SurfaceTexture; it is released alongside the player through
   * releaseSurface.
   */
  private Surface _surface = null;
  /**
   * Read only when a player is created, so it must be set before prepare.
   */
  private Uri _dataUri = null;
  private Dimension _size = null;
  private State _state = null;

  /**
   * Position to resume from while no player is ready: seekTo stores it, onPrepared seeks to it,
   * and updateProgress refreshes it from the player.
   */
  private int _seekProgress = 0;
  /**
   * Set by play before preparation finishes and cleared by pause or a failed creation; onPrepared
   * consumes it with getAndSet so the deferred play runs at most once.
   */
  private AtomicBoolean _needsPlayOnPrepared = new AtomicBoolean(false);

  /**
   * Read from the player the first time it is needed after preparation and reused after that.
   */
  private Dimension _videoDimensions = null;
  /**
   * Last known duration, returned while no player is prepared; 0 until a player has been read.
   */
  private int _videoDuration = 0;
  /**
   * Last frame captured by unprepare; dispatchDraw paints it, and play, onPrepared and close
   * recycle it.
   */
  private Bitmap _screenshot = null;
  /**
   * Reused by dispatchDraw so no Rect is allocated per frame.
   */
  private final Rect _screenshotCanvasRect = new Rect(0, 0, 0, 0);
  /**
   * Reposts itself through sendProgressUpdate for as long as the state stays PLAYING.
   */
  private Runnable _progressUpdate = new Runnable() {
    @Override
    public void run() {
      sendProgressUpdate();
    }
  };
  /**
   * True only after a granted focus request, and cleared only when abandoning is granted.
   */
  private boolean _hasDeviceAudioFocus = false;
  /**
   * Set in onPrepared when the media has an audio track; play and pause touch audio focus only
   * when it is true.
   */
  private boolean _shouldRequestAudioFocus;
  /**
   * Dispatched with this view just before each new MediaPlayer is constructed.
   */
  private final SignalFactory.SignalImpl<CustomVideoView> _creatingMediaPlayerSignal;

  /**
   * On gain the volume returns to 1.0, on permanent or transient loss the video pauses, and on a
   * duckable loss the volume drops to 0.2.
   */
  private AudioManager.OnAudioFocusChangeListener _onAudioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
    @Override
    public void onAudioFocusChange(int focusChange) {
      switch (focusChange) {
        case AudioManager.AUDIOFOCUS_GAIN:
          DpsLog.d(DpsLogCategory.AUDIO, "Gained audio focus. Restoring the audio volume back to normal. %s", _dataUri);
          if (_mediaPlayer != null) {
            _mediaPlayer.setVolume(1.0f, 1.0f);
          }
          break;
        case AudioManager.AUDIOFOCUS_LOSS:
          DpsLog.d(DpsLogCategory.AUDIO, "Permanently lost audio focus. Pausing the video. %s", _dataUri);
          pause();
          break;
        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
          DpsLog.d(DpsLogCategory.AUDIO, "Temporarily lost audio focus. Pausing the video. %s", _dataUri);
          pause();
          break;
        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
          DpsLog.d(DpsLogCategory.AUDIO, "Temporarily lost audio focus. Decreasing the audio volume until focus is " + "restored. %s", _dataUri);
          if (_mediaPlayer != null) {
            _mediaPlayer.setVolume(0.2f, 0.2f);
          }
          break;
        default:
          DpsLog.v(DpsLogCategory.AUDIO, "Unhandled audio focus change %d - %s", focusChange, _dataUri);
          break;
      }
    }
  };
  private final AudioManager _audioManager;
  /**
   * Plain ArrayLists: a listener added twice is called twice, and the for-each loops that notify
   * them would throw ConcurrentModificationException if a callback added or removed a listener of
   * the same kind.
   */
  private final List<OnReadyListener> _readyListeners;
  private final List<OnFinishedListener> _finishedListeners;
  private final List<OnProgressListener> _progressListeners;
  private final List<OnErrorListener> _errorListeners;
  private final List<OnPlayStateChangeListener> _playStateChangeListeners;

  /**
   * Injection runs first because the next two lines read the injected fields; setState moves null
   * to UNPREPARED with no play-state notification, since neither is PLAYING.
   */
  public CustomVideoView(Context context, AttributeSet attrs) {
    super(context, attrs);
    MainApplication.getApplication().getApplicationGraph().inject(this);
    _creatingMediaPlayerSignal = _signalFactory.createSignal();
    _audioManager = _mediaUtils.getAudioManager();
    setState(State.UNPREPARED);
    _dataUri = Uri.parse("");
    _size = Dimension.NULL;
    _readyListeners = new ArrayList<>();
    _finishedListeners = new ArrayList<>();
    _progressListeners = new ArrayList<>();
    _errorListeners = new ArrayList<>();
    _playStateChangeListeners = new ArrayList<>();
    setSoundEffectsEnabled(false);
  }

  /**
   * Prepares the MediaPlayer for playback.
   * <p>
   * This puts the MediaPlayer in a playable state so that single frames can be shown which effectively takes the place
   * of static images.
   * <p>
   * The state will change to PREPARING. If the TextureView already exists, createMediaPlayer is called here; otherwise
   * the TextureView is created and the MediaPlayer is created from onSurfaceTextureAvailable.
   */
  public void prepare() {
    // Calls in any other state are ignored.
    if (_state == State.UNPREPARED) {
      setState(State.PREPARING);

      // The first prepare only adds the TextureView; the player is created once its surface
      // becomes available. Later prepares reuse the TextureView and create the player at once.
      if (_textureView == null) {
        LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        _textureView = new TextureView(getContext());
        _textureView.setLayoutParams(params);
        _textureView.setSurfaceTextureListener(this);
        _textureView.setScaleX(1.00001f);
        addView(_textureView);
      } else {
        createMediaPlayer(_textureView.getSurfaceTexture());
      }
    }
  }

  /**
   * Releases the MediaPlayer and sets the state back to UNPREPARED so that prepare can be called again.
   * <p>
   * This is what should be called the large majority of time when you want to remove a video view from the window. This
   * allows the containing view to be used again later by just calling prepare.
   */
  public void unprepare() {
    // Saves the current position into _seekProgress before the player is released, so the next
    // prepare resumes there.
    updateProgress();
    if (_mediaPlayer != null) {
      // pause also abandons audio focus.
      if (_state == State.PLAYING) {
        pause();
      }
      // A snapshot is taken only above API 17 and only when the TextureView has a surface.
      if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1 && _textureView.isAvailable()) {
        try {
          _screenshot = _textureView.getBitmap();
        } catch (Throwable t) {
          // Without a snapshot the view cannot show the last frame while unprepared.
          DpsLog.e(DpsLogCategory.VIDEO, t, "Failed to generate a video snapshot. This may result in a black screen.");
        }
      }
      _mediaPlayer.release();
      _mediaPlayer = null;
      releaseSurface();

    }
    // Runs even without a player, so a view still PREPARING also returns to UNPREPARED.
    setState(State.UNPREPARED);
  }


  /**
   * Completely removes the MediaPlayer, the snapshot and the TextureView. Typically, you would call unprepare instead,
   * which keeps the TextureView so the view can be prepared again.
   */
  public void close() {
    if (_mediaPlayer != null) {
      if (_state != State.UNPREPARED) {
        _mediaPlayer.release();
      }
      _mediaPlayer = null;
    }
    // The snapshot is dropped and the TextureView removed, so the next prepare builds a new
    // TextureView.
    releaseSurface();
    if (_screenshot != null) {
      _screenshot.recycle();
      _screenshot = null;
    }
    if (_textureView != null) {
      _textureView.setKeepScreenOn(false);
      removeView(_textureView);
      _textureView = null;
    }
    setState(State.UNPREPARED);
  }

  /**
   * Before preparation this only records the request: while PREPARING it returns, and onPrepared
   * calls play again; from UNPREPARED it starts prepare. Once READY it starts the player with
   * audio focus, and while PLAYING it does nothing.
   */
  public void play() {
    if (!isPrepared()) {
      _needsPlayOnPrepared.set(true);
      // Returns before keep-screen-on, which the later play call from onPrepared sets instead.
      if (_state != State.UNPREPARED)
        return;
      prepare();
      // A player that failed at once has told the error listeners, which may have closed the view.
      if (_state == State.UNPREPARED)
        return;
    } else if (_state == State.PLAYING) {
      return;
    } else {
      // The snapshot is recycled so it no longer covers the live video.
      if (_screenshot != null) {
        _screenshot.recycle();
        _screenshot = null;
      }
      // Focus is requested only if it is not already held and the media has audio.
      if (!_hasDeviceAudioFocus && _shouldRequestAudioFocus) {
        int res = _audioManager.requestAudioFocus(_onAudioFocusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        if (res == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
          _hasDeviceAudioFocus = true;
        } else {
          DpsLog.e(DpsLogCategory.AUDIO, "Request for audio focus refused. %s", _dataUri);
        }
        // Full volume is restored even when the request is refused, undoing any ducking.
        _mediaPlayer.setVolume(1.0f, 1.0f);
      } else {
        DpsLog.i(DpsLogCategory.AUDIO, "Audio focus NOT requested. Either we already have audio focus (%s) or the video " + "does not have an audio track (%s). %s",
            _hasDeviceAudioFocus, _shouldRequestAudioFocus, _dataUri);
      }
      _mediaPlayer.start();
      setState(State.PLAYING);
    }
    // Reached both after a deferred prepare and after a real start; the progress poll begins 300
    // ms later.
    _textureView.setKeepScreenOn(true);
    postDelayed(_progressUpdate, 300);
  }

  /**
   * The pending-play flag is cleared first, so a view still PREPARING will not start on
   * onPrepared. Focus is abandoned whenever the media has audio, even if the view was not playing.
   */
  public void pause() {
    _needsPlayOnPrepared.set(false);
    if (_state == State.PLAYING && _mediaPlayer != null) {
      _mediaPlayer.pause();
      _textureView.setKeepScreenOn(false);
      setState(State.READY);
    }
    if (_shouldRequestAudioFocus) {
      int res = _audioManager.abandonAudioFocus(_onAudioFocusChangeListener);
      // The flag stays true unless abandoning is granted, so the next play does not request focus
      // again.
      if (_hasDeviceAudioFocus) {
        switch (res) {
          case AudioManager.AUDIOFOCUS_REQUEST_GRANTED:
            DpsLog.v(DpsLogCategory.AUDIO, "Just abandoned audio focus. %s", _dataUri);
            _hasDeviceAudioFocus = false;
            break;
          case AudioManager.AUDIOFOCUS_REQUEST_FAILED:
            DpsLog.e(DpsLogCategory.AUDIO, "Unable to abandon audio focus. %s", _dataUri);
            break;
          default:
            DpsLog.e(DpsLogCategory.AUDIO, "Unexpected abandonAudioFocus response: %d. %s", res, _dataUri);
            break;
        }
      }
    }
  }

  /**
   * Without a prepared player the position is only stored for onPrepared, and prepareIfUnprepared
   * starts preparation only from UNPREPARED; with one it seeks at once and posts a single progress
   * update.
   */
  public void seekTo(int msec, boolean prepareIfUnprepared) {
    if (!isPrepared()) {
      _seekProgress = msec;
      if (_state == State.UNPREPARED && prepareIfUnprepared) {
        prepare();
      }
    } else {
      _mediaPlayer.seekTo(msec);
      post(_progressUpdate);
    }
  }

  public void addOnReadyListener(OnReadyListener listener) {
    _readyListeners.add(listener);
  }

  public void addOnFinishedListener(OnFinishedListener listener) {
    _finishedListeners.add(listener);
  }

  public void addOnProgressListener(OnProgressListener listener) {
    _progressListeners.add(listener);
  }

  public void addOnErrorListener(OnErrorListener listener) {
    _errorListeners.add(listener);
  }

  public void addOnPlayStateChangeListener(OnPlayStateChangeListener listener) {
    _playStateChangeListeners.add(listener);
  }

  public void removeOnReadyListener(OnReadyListener listener) {
    _readyListeners.remove(listener);
  }

  public void removeOnProgressListener(OnProgressListener listener) {
    _progressListeners.remove(listener);
  }

  public void removeOnPlayStateChangeListener(OnPlayStateChangeListener listener) {
    _playStateChangeListeners.remove(listener);
  }

  /**
   * Reports the player's live position when READY or PLAYING, otherwise the stored position.
   */
  public int getProgress() {
    return isPrepared() && _mediaPlayer != null ? _mediaPlayer.getCurrentPosition() : _seekProgress;
  }

  public Uri getDataUri() {
    return _dataUri;
  }

  public Dimension getDisplayedVideoSize() {
    return _size;
  }

  public State getState() {
    return _state;
  }

  /**
   * Refreshes the cached duration from the player when prepared; otherwise returns the last value
   * read.
   */
  public int getDuration() {
    if (isPrepared()) {
      _videoDuration = _mediaPlayer.getDuration();
    }
    return _videoDuration;
  }

  /**
   * Takes effect only at the next createMediaPlayer; an existing player keeps its source.
   */
  public void setDataUri(Uri dataUri) {
    _dataUri = dataUri;
  }

  /**
   * Only stored for getDisplayedVideoSize; layout does not read it.
   */
  public void setSize(Dimension size) {
    _size = size;
  }

  public boolean isPrepared() {
    return _state != State.UNPREPARED && _state != State.PREPARING;
  }

  /**
   * Also true while a play request waits for preparation.
   */
  public boolean isPlaying() {
    return _state == State.PLAYING || _needsPlayOnPrepared.get();
  }

  Signal<CustomVideoView> getCreatingMediaPlayerSignal() {
    return _creatingMediaPlayerSignal;
  }

  /**
   * Reschedules only while PLAYING, so polling stops on pause, completion or unprepare.
   */
  private void sendProgressUpdate() {
    updateProgress();
    if (_state == State.PLAYING) {
      postDelayed(_progressUpdate, 300);
    }
  }

  /**
   * Each listener receives the same value that was just stored as _seekProgress.
   */
  private void updateProgress() {
    _seekProgress = getProgress();
    for (OnProgressListener listener : _progressListeners) {
      listener.onProgress(_seekProgress);
    }
  }

  /**
   * Ignores callbacks that arrive after the state went back to UNPREPARED or that come from a
   * player other than the current one.
   */
  @SuppressLint("NewApi")
  @Override
  public void onPrepared(MediaPlayer mediaPlayer) {
    // Callbacks are ignored once the state is back to UNPREPARED, and from a released player.
    if (_state != State.UNPREPARED) {
      if (_mediaPlayer != mediaPlayer) { return; }

      // don't touch the SurfaceTexture unless we have to
      boolean hadScreenshot = false;
      if (_screenshot != null) {
        _screenshot.recycle();
        _screenshot = null;
        hadScreenshot = true;
      }
      // For example, unprepare at 12000 ms stores 12000, and the new player resumes there.
      _mediaPlayer.seekTo(_seekProgress);
      post(_progressUpdate);

      // Toggling visibility refreshes the TextureView so the new frame replaces the dropped snapshot.
      if (hadScreenshot) {
        _textureView.setVisibility(View.INVISIBLE);
        _textureView.setVisibility(View.VISIBLE);
      }
      // Track info is read only above API 15; below that the media is assumed to have audio.
      if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
        MediaPlayer.TrackInfo[] trackInfo = _mediaPlayer.getTrackInfo();
        for (MediaPlayer.TrackInfo t : trackInfo) {
          if (t.getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO) {
            _shouldRequestAudioFocus = true;
            break;
          }
        }
      } else {
        _shouldRequestAudioFocus = true;
      }
      setState(State.READY);
      for (OnReadyListener listener : _readyListeners) {
        listener.onReady();
      }
      // The flag is cleared before play runs, and since the state is now READY, play takes its
      // start path.
      if (_needsPlayOnPrepared.getAndSet(false)) {
        play();
      }
      // re-measure now that the video dimensions are known
      requestLayout();
    }
  }

  /**
   * Returning true tells MediaPlayer the error was handled, so it does not go on to call
   * onCompletion.
   */
  @Override
  public boolean onError(MediaPlayer mp, int what, int extra) {
    for (OnErrorListener listener : _errorListeners) {
      listener.onError(mp, what, extra);
    }
    return true;
  }

  /**
   * Sets READY first, so the pause call finds nothing playing and only abandons focus; leaving
   * PLAYING sends Playing.NO.
   */
  @Override
  public void onCompletion(MediaPlayer mp) {
    if (isPrepared()) {
      setState(State.READY);
    }
    _textureView.setKeepScreenOn(false);
    pause();
    for (OnFinishedListener listener : _finishedListeners) {
      listener.onFinishedPlaying();
    }
  }

  @Override
  public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
    createMediaPlayer(surface);
  }

  /**
   * Returns without action if the state went back to UNPREPARED before the surface arrived, or if
   * there is no surface. On any exception it releases the partial player and surface, cancels a
   * pending play, returns to UNPREPARED and reports MEDIA_ERROR_UNKNOWN to the error listeners.
   */
  private void createMediaPlayer(SurfaceTexture surface) {
    try {
      if (_state == State.UNPREPARED || surface == null) {
        return;
      }
      // Dispatched before construction, so receivers run before any new player exists.
      _creatingMediaPlayerSignal.dispatch(this);
      _mediaPlayer = new MediaPlayer();
      _mediaPlayer.setOnCompletionListener(this);
      _mediaPlayer.setOnErrorListener(this);
      _mediaPlayer.setOnPreparedListener(this);
      _mediaPlayer.setDataSource(getContext(), _dataUri);
      _surface = new Surface(surface);
      _mediaPlayer.setSurface(_surface);
      _mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
      // Preparation completes asynchronously in onPrepared.
      _mediaPlayer.prepareAsync();
    } catch (Exception e) {
      DpsLog.e(DpsLogCategory.VIDEO, e, "Exception thrown while preparing MediaPlayer. %s", _dataUri);
      // Held so the error listeners still receive the failed player after the field is cleared.
      MediaPlayer failedPlayer = _mediaPlayer;
      if (_mediaPlayer != null) {
        _mediaPlayer.release();
        _mediaPlayer = null;
      }
      releaseSurface();
      _needsPlayOnPrepared.set(false);
      setState(State.UNPREPARED);
      onError(failedPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
    }
  }

  private void releaseSurface() {
    if (_surface != null) {
      _surface.release();
      _surface = null;
    }
  }

  @Override
  public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    // On older API levels the TextureView can stay blank after a resize; toggling visibility redraws it.
    if (_textureView != null && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 && _textureView.getVisibility() == View.VISIBLE) {
      _textureView.setVisibility(View.INVISIBLE);
      _textureView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Returning true lets the TextureView release the SurfaceTexture itself.
   */
  @Override
  public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
    // Returning true lets the TextureView release the SurfaceTexture itself.
    return true;
  }

  @Override
  public void onSurfaceTextureUpdated(SurfaceTexture surface) {
  }

  /**
   * Notifies only on transitions into or out of PLAYING, and before _state changes, so a listener
   * that calls getState still sees the old state.
   */
  private void setState(State state) {
    if (_state != state) {
      if (state == State.PLAYING) {
        notifyOfPlayStateChange(OnPlayStateChangeListener.Playing.YES);
      } else if (_state == State.PLAYING) {
        notifyOfPlayStateChange(OnPlayStateChangeListener.Playing.NO);
      }
      _state = state;
    }
  }

  private void notifyOfPlayStateChange(OnPlayStateChangeListener.Playing isPlaying) {
    for (OnPlayStateChangeListener listener : _playStateChangeListeners) {
      listener.onPlayStateChange(isPlaying);
    }
  }

  /**
   * Fits the video inside the measured size at its aspect ratio: a 1280x720 video in a 1000x1000
   * view gives scale min(0.78125, 1.389) = 0.78125, so 1000x563 after rounding 562.5. Returns null
   * until the video size is known or while the view is unmeasured.
   */
  private Dimension getScaledVideoDimensions() {
    if (_videoDimensions == null && isPrepared()) {
      _videoDimensions = new Dimension(_mediaPlayer.getVideoWidth(), _mediaPlayer.getVideoHeight());
    }
    if (_videoDimensions != null) {
      float targetWidth = getMeasuredWidth();
      float targetHeight = getMeasuredHeight();
      if (targetWidth > 0 && targetHeight > 0) {
        float scale = Math.min(targetWidth / _videoDimensions.width, targetHeight / _videoDimensions.height);
        int resolvedWidth = Math.round(_videoDimensions.width * scale);
        int resolvedHeight = Math.round(_videoDimensions.height * scale);
        return new Dimension(resolvedWidth, resolvedHeight);
      }
    }
    return null;
  }

  /**
   * The view takes the full size from both specs whatever their mode; the child gets the scaled
   * video size when it is known.
   */
  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int width = MeasureSpec.getSize(widthMeasureSpec);
    int height = MeasureSpec.getSize(heightMeasureSpec);
    setMeasuredDimension(width, height);
    if (_textureView != null) {
      Dimension resolvedDimension = getScaledVideoDimensions();
      if (resolvedDimension == null) {
        _textureView.measure(width, height);
      } else {
        _textureView.measure(resolvedDimension.width, resolvedDimension.height);
      }
    }
  }

  @Override
  protected void onLayout(boolean changed, int l, int t, int right, int b) {
    if (_textureView != null) {
      Dimension resolvedDimension = getScaledVideoDimensions();
      if (resolvedDimension == null) {
        _textureView.layout(0, 0, getMeasuredWidth(), getMeasuredHeight());
      } else {
        // The subtraction is integer division before rounding: in the 1000x563 example left is 0
        // and top is 437 / 2 = 218.
        int left = Math.round((getMeasuredWidth() - resolvedDimension.width) / 2);
        int top = Math.round((getMeasuredHeight() - resolvedDimension.height) / 2);
        // CHeck to see if these are rounded properly
        _textureView.layout(left, top, left + resolvedDimension.width, top + resolvedDimension.height);
      }
    }
  }

  /**
   * The snapshot is drawn after the children, so it covers the TextureView in the same centered
   * rectangle that onLayout gives it.
   */
  @Override
  protected void dispatchDraw(Canvas canvas) {
    super.dispatchDraw(canvas);
    if (_screenshot != null) {
      int viewWidth = getMeasuredWidth();
      int viewHeight = getMeasuredHeight();
      Dimension scaledDimensions = getScaledVideoDimensions();
      if (scaledDimensions == null) {
        _screenshotCanvasRect.set(0, 0, viewWidth, viewHeight);
      } else {
        // center
        int left = Math.round((viewWidth - scaledDimensions.width) / 2);
        int top = Math.round((viewHeight - scaledDimensions.height) / 2);
        _screenshotCanvasRect.set(left, top, left + scaledDimensions.width, top + scaledDimensions.height);
      }
      canvas.drawBitmap(_screenshot, null, _screenshotCanvasRect, null);
    }
  }
}
