/*
 * Shows an image sequence frame by frame and keeps three threads of work apart. The lifecycle
 * delegate calls loadFrames and unloadFrames as the overlay moves nearer to or further from view.
 * loadFrames decodes the bitmaps on the background executor, and a generation counter under
 * _frameLock makes an unload void any decode still running. Playback, dragging and overlay actions
 * all change _currentFrame and the play state on the UI thread, and onDraw paints whichever
 * decoded frame is current. Playback advances through _playRunnable, which reposts itself each
 * frame delay until it pauses or finishes.
 */
package jp.co.sylalio.bepal.android.content.overlays;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

import jp.co.sylalio.bepal.android.MainApplication;
import jp.co.sylalio.bepal.android.analytics.overlays.ITrackableOverlay;
import jp.co.sylalio.bepal.android.analytics.overlays.OverlayTracker;
import jp.co.sylalio.bepal.android.content.delegates.IContentLifecycle;
import jp.co.sylalio.bepal.android.content.overlays.binding.IOverlayActionTarget;
import jp.co.sylalio.bepal.android.content.overlays.binding.OverlayBindingActionService;
import jp.co.sylalio.bepal.android.debug.log.DpsLog;
import jp.co.sylalio.bepal.android.debug.log.DpsLogCategory;
import jp.co.sylalio.bepal.android.foliomodel.Asset;
import jp.co.sylalio.bepal.android.foliomodel.ImageSequenceOverlay;
import jp.co.sylalio.bepal.android.foliomodel.OnEventOverlayBinding;
import jp.co.sylalio.bepal.android.foliomodel.Overlay;
import jp.co.sylalio.bepal.android.foliomodel.OverlayAction;
import jp.co.sylalio.bepal.android.foliomodel.PauseOverlayAction;
import jp.co.sylalio.bepal.android.foliomodel.ResetOverlayAction;
import jp.co.sylalio.bepal.android.foliomodel.StartOverlayAction;
import jp.co.sylalio.bepal.android.foliomodel.StopOverlayAction;
import jp.co.sylalio.bepal.android.foliomodel.parser.OverlayType;
import jp.co.sylalio.bepal.android.folioview.controller.WindowLocation;
import jp.co.sylalio.bepal.android.folioview.gesture.HasOnDoubleTapListener;
import jp.co.sylalio.bepal.android.folioview.gesture.HasOnGestureListener;
import jp.co.sylalio.bepal.android.folioview.gesture.OnGestureListener;
import jp.co.sylalio.bepal.android.image.BitmapFactory;
import jp.co.sylalio.bepal.android.image.RefCountedBitmap;
import jp.co.sylalio.bepal.android.model.Article;
import jp.co.sylalio.bepal.android.model.Orientation;
import jp.co.sylalio.bepal.android.signal.SignalFactory;
import jp.co.sylalio.bepal.android.utils.ActivityLifecycleService;
import jp.co.sylalio.bepal.android.utils.BitmapUtils;
import jp.co.sylalio.bepal.android.utils.concurrent.BackgroundExecutor;
import jp.co.sylalio.bepal.android.utils.concurrent.ThreadUtils;

/**
 * A 360 degree image sequence: one frame of the orientation's assets is drawn at a time. A
 * horizontal drag turns the frames, a tap plays or pauses, and the sequence can start on its own.
 * The frames are decoded when the overlay is near or in view and released when it goes far.
 */
public class ImageSequenceOverlayView extends View implements IOverlayView,
                                                             ITrackableOverlay,
                                                             IOverlayActionTarget,
                                                             HasOnGestureListener,
                                                             HasOnDoubleTapListener {

    /**
     * Filled by the inject call in the constructor; OverlayFactory passes none of these.
     */
    @Inject SignalFactory _signalFactory;
    @Inject ThreadUtils _threadUtils;
    @Inject BackgroundExecutor _executor;
    @Inject BitmapFactory _bitmapFactory;
    @Inject OverlayBindingActionService _bindingService;

    private final Article _article;
    private final ImageSequenceOverlay _overlay;
    private final OverlayTracker _tracker;
    private final OverlayLifecycleDelegate _lifecycle;
    private final OnGestureListener.SimpleOnGestureListener _gestureListener;

    /**
     * The frames in display order (already reversed when reverseImageOrder is set).
     */
    private final List<Asset> _frames;
    /**
     * Sum of the estimated bitmap sizes of all frames that declare a size; getMemoryEstimate
     * reports it only for IN_VIEW and NEAR, the states in which frames are loaded.
     */
    private final int _memoryEstimate;
    private final int _frameDelayMs;

    /**
     * Guards the decoded frames and the load generation between the decoder and the UI thread.
     */
    private final Object _frameLock = new Object();
    /**
     * One slot per entry of _frames, at the same index. A slot stays null until its frame is
     * decoded, again after an unload, or when decoding failed. It is read and written only under
     * _frameLock.
     */
    private final RefCountedBitmap[] _bitmaps;
    /**
     * Each unload increments this. A decode task records the value it started with and gives up
     * when it changes, so a load begun before an unload never stores into the cleared array.
     */
    private int _loadGeneration = 0;
    /**
     * Keeps repeated onNear and onInView calls from starting a second decoder for the same load;
     * unloadFrames clears it.
     */
    private boolean _loadRequested = false;

    /**
     * Volatile because the decoder thread reads it to choose its first frame while the UI thread
     * changes it.
     */
    private volatile int _currentFrame = 0;
    /**
     * -1 means nothing has been drawn since the last unload.
     */
    private int _lastDrawnFrame = -1;
    private final Rect _drawRect = new Rect();

    // Playback state, UI thread only.
    private boolean _isPlaying = false;
    private boolean _stopAtLast;
    /**
     * -1 plays forever; otherwise it counts the passes still to play.
     */
    private int _passesLeft;
    /**
     * False until the current play has advanced one frame, so a play that starts on the last frame
     * does not count that frame as the end of a pass.
     */
    private boolean _hasMoved;
    private ExecutionDelegate _playDelegate;

    // Drag state, UI thread only.
    private float _dragRemainder = 0f;
    private boolean _dragTracked = false;

    public ImageSequenceOverlayView(Article article,
                                    ImageSequenceOverlay overlay,
                                    Context context,
                                    Orientation orientation,
                                    BitmapUtils bitmapUtils,
                                    ActivityLifecycleService activityLifecycleService) {
        super(context);
        // Must run before the delegate below is built, because that constructor is passed the
        // injected _bindingService, _executor and _signalFactory.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _article = article;
        _overlay = overlay;
        setContentDescription(_overlay.contentDescriptionForAutomation);

        List<Asset> assets = orientation == Orientation.LANDSCAPE ? _overlay.landscapeAssets : _overlay.portraitAssets;
        // Copied so that reversing leaves the overlay's own list unchanged. A null list gives an
        // empty sequence, which is ready at once and ignores taps and drags.
        _frames = assets == null ? new ArrayList<Asset>() : new ArrayList<Asset>(assets);
        if (_overlay.reverseImageOrder) {
            Collections.reverse(_frames);
        }
        _bitmaps = new RefCountedBitmap[_frames.size()];

        int estimate = 0;
        for (Asset asset : _frames) {
            if (asset != null && asset.size != null) {
                estimate += bitmapUtils.getEstimatedBitmapSizeInBytes(asset.size.width, asset.size.height);
            }
        }
        _memoryEstimate = estimate;
        // At the default 16 frames per second each frame lasts 63 ms.
        _frameDelayMs = _overlay.framesPerSecond > 0 ? Math.max(1, Math.round(1000f / _overlay.framesPerSecond)) : 63;

        _tracker = new OverlayTracker(overlay, article, OverlayType.IMAGE_SEQUENCE);

        _lifecycle = new OverlayLifecycleDelegate(this, _bindingService, _overlay.autoStart, _overlay.autoStartDelay, _executor, activityLifecycleService, _signalFactory) {
            @Override
            public void onInView() {
                // Read before the super call so it reflects the state before this call; the view
                // is then tracked only on entry, not on a repeated onInView.
                boolean entering = _state != IContentLifecycle.LifecycleState.IN_VIEW;
                super.onInView();
                loadFrames();
                if (entering) {
                    _tracker.trackView();
                }
            }

            @Override
            public void onNear(int subPriority, WindowLocation location) {
                super.onNear(subPriority, location);
                loadFrames();
            }

            @Override
            public void onFar(int subPriority, WindowLocation location) {
                super.onFar(subPriority, location);
                // Playback state belongs to the UI thread, so the pause is posted there; the
                // frames are released at once.
                stopOnUiThread();
                unloadFrames();
            }

            @Override
            public void onOutside() {
                super.onOutside();
                stopOnUiThread();
                unloadFrames();
            }

            @Override
            public void onExitFar() {
                super.onExitFar();
                stopOnUiThread();
                unloadFrames();
            }

            @Override
            public void onUnfocus() {
                super.onUnfocus();
                // Losing focus stops playback but keeps the decoded frames.
                stopOnUiThread();
            }

            @Override
            public void onAutoStart() {
                super.onAutoStart();
                // Skipped when something, such as a tap, has already started playback.
                _threadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!_isPlaying) {
                            _tracker.trackStart(true);
                            play(_overlay.autoPlayStopAtLast, null);
                        }
                    }
                });
            }
        };

        _gestureListener = new OnGestureListener.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                _dragRemainder = 0f;
                _dragTracked = false;
                // Claims the gesture only when it could do something: in view, with frames, and
                // with tap or swipe enabled.
                return isInView() && !_frames.isEmpty() && (_overlay.tapEnabled || _overlay.swipeEnabled);
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (!isInView() || !_overlay.tapEnabled || _frames.isEmpty()) {
                    return false;
                }
                _lifecycle.manuallyStart();
                if (_isPlaying) {
                    pause();
                } else {
                    _tracker.trackStart(false);
                    play(_overlay.autoPlayStopAtLast, null);
                }
                return true;
            }

            @Override
            public Vector2D allowScroll(Vector2D delta) {
                if (!isInView() || !_overlay.swipeEnabled || _frames.size() < 2) {
                    // With fewer than two frames there is nothing to turn, so the whole delta goes
                    // on to the outer scroller.
                    return delta;
                }
                // The horizontal part becomes whatever dragFrames left unused; the vertical part
                // passes through untouched.
                return new Vector2D(dragFrames(delta.x), delta.y);
            }
        };
    }

    private boolean isInView() {
        return _lifecycle.getLifecycleState() == IContentLifecycle.LifecycleState.IN_VIEW;
    }

    ////////////////////////////
    // Frames                 //
    ////////////////////////////

    /**
     * Decodes every frame in the background, starting with the shown one. The overlay is ready
     * (FULL) as soon as the shown frame is there.
     */
    private void loadFrames() {
        final int generation;
        // The check and set happen under the lock so two callers cannot both start a decoder, and
        // the generation is recorded under the same lock.
        synchronized (_frameLock) {
            if (_loadRequested) {
                return;
            }
            _loadRequested = true;
            generation = _loadGeneration;
        }
        if (_frames.isEmpty()) {
            _lifecycle.setReadyState(IContentLifecycle.ReadyState.FULL);
            return;
        }

        _executor.execute(new Runnable() {
            @Override
            public void run() {
                final int count = _frames.size();
                final int first = _currentFrame;
                for (int i = 0; i < count; i++) {
                    // Starts at the shown frame and wraps: with 5 frames and frame 3 shown, the
                    // order is 3, 4, 0, 1, 2.
                    final int index = (first + i) % count;
                    // The generation and the slot are checked under the lock, but the decode runs
                    // outside it so onDraw is not blocked while a bitmap decodes.
                    synchronized (_frameLock) {
                        if (generation != _loadGeneration) {
                            return;
                        }
                        if (_bitmaps[index] != null) {
                            continue;
                        }
                    }

                    RefCountedBitmap bitmap = null;
                    Asset asset = _frames.get(index);
                    try {
                        if (asset != null && asset.uri != null) {
                            bitmap = _bitmapFactory.decodeFile(asset.uri.getPath());
                        }
                    } catch (OutOfMemoryError oome) {
                        DpsLog.e(DpsLogCategory.OVERLAYS, oome, "ImageSequenceOverlayView %s: out of memory decoding frame %d", _overlay.id, index);
                    }

                    synchronized (_frameLock) {
                        // An unload during the decode has already cleared the array, so the new
                        // bitmap is released here instead of being stored.
                        if (generation != _loadGeneration) {
                            if (bitmap != null) {
                                bitmap.release();
                            }
                            return;
                        }
                        _bitmaps[index] = bitmap;
                    }
                    // Index i == 0 is the frame shown when the load began, so FULL is reported
                    // once that first attempt ends, before the rest are decoded.
                    if (i == 0) {
                        postInvalidate();
                        _lifecycle.setReadyState(IContentLifecycle.ReadyState.FULL);
                    }
                }
                postInvalidate();
            }
        });
    }

    private void unloadFrames() {
        synchronized (_frameLock) {
            // A running decoder sees the new generation at its next check and stops.
            _loadGeneration++;
            _loadRequested = false;
            for (int i = 0; i < _bitmaps.length; i++) {
                if (_bitmaps[i] != null) {
                    _bitmaps[i].release();
                    _bitmaps[i] = null;
                }
            }
            // Reset so onDraw cannot fall back to a slot that was just released.
            _lastDrawnFrame = -1;
        }
        _lifecycle.setReadyState(IContentLifecycle.ReadyState.NONE);
        postInvalidate();
    }

    private void showFrame(int index) {
        _currentFrame = index;
        invalidate();
    }

    /**
     * Turns the frames by a drag of dx pixels (positive: the content moves left, the next frame).
     * One drag across the whole width turns through every frame once. Returns the part of dx not
     * used, which happens only at either end of a sequence that does not wrap.
     */
    private int dragFrames(int dx) {
        int count = _frames.size();
        // Pixels per frame, at least 1: an 800 px wide view with 40 frames turns one frame per 20
        // px.
        float step = Math.max(1f, (float) getWidth() / count);
        // A drag takes over from any playback.
        if (_isPlaying) {
            pause();
        }
        _lifecycle.manuallyStart();
        if (!_dragTracked) {
            _dragTracked = true;
            _tracker.trackStart(false);
        }

        _dragRemainder += dx;
        // One frame per whole step, and the remainder is kept for the next event: 50 px with a 20
        // px step turns two frames and keeps 10.
        while (Math.abs(_dragRemainder) >= step) {
            int direction = _dragRemainder > 0 ? 1 : -1;
            int next = _currentFrame + direction;
            // Without wrapping, the rest of the drag is handed back, so a remainder of -35 px at
            // frame 0 returns -35. With wrapping, -1 becomes count - 1 and count becomes 0.
            if (next < 0 || next >= count) {
                if (!_overlay.circularViewEnabled) {
                    int unused = Math.round(_dragRemainder);
                    _dragRemainder = 0f;
                    return unused;
                }
                next = (next + count) % count;
            }
            showFrame(next);
            _dragRemainder -= direction * step;
        }
        return 0;
    }

    ////////////////////////////
    // Playback               //
    ////////////////////////////

    private final Runnable _playRunnable = new Runnable() {
        @Override
        public void run() {
            // A run that fires after playback has ended does nothing.
            if (!_isPlaying) {
                return;
            }
            int last = _frames.size() - 1;
            // Reaching the last frame after moving ends a pass. With loopCount 2 and 5 frames
            // starting at 0, the first pass ends at 4 and goes back to 0, and the second ends at 4
            // and finishes. At -1 the decrement never happens, so the count never reaches 0.
            if (_currentFrame >= last && _hasMoved) {
                if (_passesLeft > 0) {
                    _passesLeft--;
                }
                if (_passesLeft == 0) {
                    if (!_stopAtLast) {
                        showFrame(0);
                    }
                    finishPlayback();
                    return;
                }
                showFrame(0);
            } else if (_currentFrame >= last) {
                showFrame(0);
            } else {
                showFrame(_currentFrame + 1);
            }
            _hasMoved = true;
            // Reposting itself advances one frame per delay.
            _threadUtils.postOnUiThread(this, _frameDelayMs, true);
        }
    };

    /**
     * Plays the frames on from the shown one. A pass ends on the last frame; after loopCount passes
     * (a negative loopCount repeats forever, 0 counts as one pass) it stays there if stopAtLast,
     * else it goes back to the first frame. The delegate, if any, is told done at the end.
     */
    private void play(boolean stopAtLast, ExecutionDelegate delegate) {
        // Pausing first cancels any earlier play and its delegate, so one play runs at a time and
        // at most one delegate waits.
        pause();
        // With fewer than two frames there is nothing to animate, so the delegate is told done at
        // once.
        if (_frames.size() < 2) {
            if (delegate != null) {
                delegate.done();
            }
            return;
        }
        _isPlaying = true;
        _stopAtLast = stopAtLast;
        // Examples: loopCount 3 gives 3 passes, 0 gives 1, and -2 gives -1, which means forever.
        _passesLeft = _overlay.loopCount < 0 ? -1 : Math.max(1, _overlay.loopCount);
        _hasMoved = false;
        _playDelegate = delegate;
        _threadUtils.postOnUiThread(_playRunnable, _frameDelayMs, true);
    }

    private void finishPlayback() {
        _isPlaying = false;
        // Unlike pause, a finished play tells its delegate done rather than cancel.
        _threadUtils.removeUiThreadRunnable(_playRunnable);
        if (_playDelegate != null) {
            // The delegate is cleared before it is called, so a play or pause started from within
            // done() cannot reach it a second time.
            ExecutionDelegate delegate = _playDelegate;
            _playDelegate = null;
            delegate.done();
        }
    }

    /**
     * Stops at the shown frame; a waiting start action is cancelled.
     */
    private void pause() {
        _isPlaying = false;
        _threadUtils.removeUiThreadRunnable(_playRunnable);
        if (_playDelegate != null) {
            ExecutionDelegate delegate = _playDelegate;
            _playDelegate = null;
            delegate.cancel();
        }
    }

    private void stopOnUiThread() {
        _threadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                pause();
            }
        });
    }

    @Override
    public void executeAction(final OverlayAction action, final ExecutionDelegate delegate, final OnEventOverlayBinding.Type type) {
        _threadUtils.postOnUiThread(new Runnable() {
            @Override
            public void run() {
                // An ENTERVIEW binding counts as automatic for tracking and does not mark a manual
                // start.
                boolean automatic = type == OnEventOverlayBinding.Type.ENTERVIEW;
                if (!automatic) {
                    _lifecycle.manuallyStart();
                }
                if (action instanceof StartOverlayAction) {
                    _tracker.trackStart(automatic);
                    // A start hands its delegate to play, which calls done when the passes finish
                    // or cancel when paused, so it returns without calling done here.
                    play(((StartOverlayAction) action).stopAtEnd, delegate);
                    return;
                }
                if (action instanceof PauseOverlayAction) {
                    pause();
                } else if (action instanceof StopOverlayAction || action instanceof ResetOverlayAction) {
                    pause();
                    showFrame(0);
                } else {
                    DpsLog.d(DpsLogCategory.OVERLAYS, "ImageSequenceOverlayView %s ignores action %s", _overlay.id, action.getClass().getSimpleName());
                }
                // Every action other than start completes as soon as it has been applied.
                delegate.done();
            }
        }, 0, false);
    }

    ////////////////////////////
    // Drawing                //
    ////////////////////////////

    @Override
    protected void onDraw(Canvas canvas) {
        synchronized (_frameLock) {
            int index = _currentFrame;
            // Until the wanted frame is decoded the last drawn one stays on screen.
            if (index >= _bitmaps.length || _bitmaps[index] == null) {
                index = _lastDrawnFrame;
            }
            // With nothing decoded yet and no frame drawn before, the view stays blank.
            if (index < 0 || index >= _bitmaps.length || _bitmaps[index] == null) {
                return;
            }
            Bitmap bitmap = _bitmaps[index].getBitmap();
            if (bitmap == null || bitmap.isRecycled()) {
                return;
            }
            _lastDrawnFrame = index;
            _drawRect.set(0, 0, getWidth(), getHeight());
            // A null source rectangle takes the whole bitmap, and it is stretched to fill the view
            // without keeping its aspect ratio.
            canvas.drawBitmap(bitmap, null, _drawRect, null);
        }
    }

    ////////////////////////////
    // IOverlayView, IContent //
    ////////////////////////////

    @Override
    public IContentLifecycle getLifecycleDelegate() {
        return _lifecycle;
    }

    @Override
    public int getMemoryEstimate(IContentLifecycle.LifecycleState state) {
        switch (state) {
            // Frames are decoded only in these two states; in the others they are released, so
            // those states cost nothing.
            case IN_VIEW:
            case NEAR:
                return _memoryEstimate;
            default:
                return 0;
        }
    }

    @Override
    public boolean setLayerType(int layerType) {
        // The layer type of this view is never changed.
        return false;
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public Overlay getData() {
        return _overlay;
    }

    @Override
    public Article getArticle() {
        return _article;
    }

    @Override
    public OverlayTracker getTracker() {
        return _tracker;
    }

    @Override
    public OnGestureListener getOnGestureListener() {
        return _gestureListener;
    }

    @Override
    public GestureDetector.OnDoubleTapListener getOnDoubleTapListener() {
        return _gestureListener;
    }
}
