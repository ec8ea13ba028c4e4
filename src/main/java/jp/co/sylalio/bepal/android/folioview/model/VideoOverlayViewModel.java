/*
 * View model for one video overlay that keeps its playback position and playing flag under the
 * base class's read/write lock and can notify listeners through two signals after each change. A
 * separate finished-playback position is stored without the lock. A VideoOverlayTracker is created
 * per instance from the same overlay and article.
 */
package jp.co.sylalio.bepal.android.folioview.model;

import jp.co.sylalio.bepal.android.MainApplication;
import jp.co.sylalio.bepal.android.analytics.overlays.VideoOverlayTracker;
import jp.co.sylalio.bepal.android.content.overlays.CustomVideoView;
import jp.co.sylalio.bepal.android.foliomodel.VideoOverlay;
import jp.co.sylalio.bepal.android.model.Article;
import jp.co.sylalio.bepal.android.signal.SignalFactory;

public class VideoOverlayViewModel extends ContentViewModel<VideoOverlay> {

    private int _seekTime = 0;
    private boolean _isPlaying = false;
    /**
     * Holds -1 until setFinishedSeekTime is called; unlike the other two fields, it is read and
     * written without taking the lock.
     */
    private int _finishedPlayingSeekTime = -1;

    /**
     * Field initializers run after the base constructor has injected _signalFactory, so the
     * factory is already set here.
     */
    private final SignalFactory.SignalImpl<CustomVideoView> _seekTimeChangedSignal = _signalFactory.createSignal();
    private final SignalFactory.SignalImpl<Object> _isPlayingChangedSignal = _signalFactory.createSignal();

    private VideoOverlayTracker _tracker;

    public VideoOverlayViewModel(VideoOverlay videoOverlay, Article article) {
        super(videoOverlay, article);
        MainApplication.getApplication().getApplicationGraph().inject(this);
        _tracker = new VideoOverlayTracker(videoOverlay, article);
    }

    public SignalFactory.SignalImpl<CustomVideoView> getSeekTimeChangedSignal() {
        return _seekTimeChangedSignal;
    }

    public void setSeekTime(int newValue, CustomVideoView sender, DispatchChange dispatchChange) {
        _writeLock.lock();
        try {
            _seekTime = newValue;
        } finally {
            _writeLock.unlock();
        }
        // Dispatch happens after the write lock is released, so listeners that call getSeekTime
        // can take the read lock; with NO, the value changes silently.
        if (dispatchChange == DispatchChange.YES)
            _seekTimeChangedSignal.dispatch(sender);
    }

    public int getSeekTime() {
        _readLock.lock();
        try {
            return _seekTime;
        } finally {
            _readLock.unlock();
        }
    }

    public SignalFactory.SignalImpl<Object> getIsPlayingChangedSignal() {
        return _isPlayingChangedSignal;
    }

    public void setPlaying(boolean newValue, Object sender, DispatchChange dispatchChange) {
        _writeLock.lock();
        try {
            _isPlaying = newValue;
        } finally {
            _writeLock.unlock();
        }
        // Same order as in setSeekTime: the lock is released before listeners run.
        if (dispatchChange == DispatchChange.YES)
            _isPlayingChangedSignal.dispatch(sender);
    }

    public boolean isPlaying() {
        _readLock.lock();
        try {
            return _isPlaying;
        } finally {
            _readLock.unlock();
        }
    }

    public void setFinishedSeekTime(int seekTime) {
        _finishedPlayingSeekTime = seekTime;
    }

    public int getFinishedSeekTime() {
        return _finishedPlayingSeekTime;
    }

    /**
     * Clears both fields under one write lock so a reader never sees one reset without the other;
     * it dispatches no signal and leaves the finished seek time unchanged.
     */
    public void reset() {
        _writeLock.lock();
        try {
            _isPlaying = false;
            _seekTime = 0;
        } finally {
            _writeLock.unlock();
        }
    }

    public VideoOverlayTracker getTracker() {
        return _tracker;
    }
}
