/*
 * Keeps a play state (RESET, PLAYING, PAUSED) and a volume for a playable content item, without
 * driving any playback itself. play, pause and reset return whether the state changed, and notify
 * the one listener, with the content as source, only on a change. Volume is held between 0 and 1
 * inclusive.
 */
package jp.co.sylalio.bepal.android.content.delegates;

import jp.co.sylalio.bepal.android.content.IPlayableContent;

public class ContentPlayDelegate implements IPlayable {

    private final IPlayableContent _playable;

    private PlayState _state = PlayState.RESET;

    private OnPlayStateChangedListener _listener;

    private float _volume = 1f;

    public ContentPlayDelegate(IPlayableContent playableContent) {
        _playable = playableContent;
    }

    @Override
    public boolean play() {
        boolean changed = false;
        // play from RESET or PAUSED moves to PLAYING; calling it while already PLAYING returns
        // false and notifies no one.
        if (_state != PlayState.PLAYING) {
            _state = PlayState.PLAYING;
            changed = true;

            if (_listener != null) {
                _listener.onPlayStateChange(_playable, PlayState.PLAYING);
            }
        }
        return changed;
    }

    @Override
    public boolean pause() {
        boolean changed = false;
        // Only PLAYING can be paused; pause from RESET returns false and the state stays RESET.
        if (_state == PlayState.PLAYING) {
            _state = PlayState.PAUSED;
            changed = true;

            if (_listener != null) {
                _listener.onPlayStateChange(_playable, PlayState.PAUSED);
            }
        }
        return changed;
    }

    @Override
    public void release() {
        if (_state == PlayState.PLAYING) {
        }
    }

    @Override
    public boolean reset() {
        boolean changed = false;
        if (_state != PlayState.RESET) {
            _state = PlayState.RESET;
            changed = true;

            if (_listener != null) {
                _listener.onPlayStateChange(_playable, PlayState.RESET);
            }
        }
        return changed;
    }

    @Override
    public PlayState getPlayState() {
        return _state;
    }

    @Override
    public void setOnPlayStateChangedListener(OnPlayStateChangedListener listener) {
        // Only one listener is kept: a new one replaces the previous one, and null stops
        // notifications.
        _listener = listener;
    }

    @Override
    public boolean changeVolume(float volume) {
        // For example, 1.5 or -0.1 throws, while 0 and 1 are accepted.
        if (volume < 0 || volume > 1) {
            throw new IllegalArgumentException("Volume must fall within the range of 0 and 1 inclusive.");
        }

        boolean changed = false;
        // Exact float comparison: setting 0.5 twice returns true, then false.
        if(_volume != volume) {
            _volume = volume;
            changed = true;
        }

        return changed;
    }

    @Override
    public float getVolume() {
        return _volume;
    }
}
