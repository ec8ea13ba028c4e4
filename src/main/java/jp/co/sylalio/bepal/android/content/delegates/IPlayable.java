/*
 * Contract for content with a play state, a state-change listener and a volume;
 * ContentPlayDelegate returns from its boolean methods whether anything changed.
 */
package jp.co.sylalio.bepal.android.content.delegates;

import jp.co.sylalio.bepal.android.content.IPlayableContent;

public interface IPlayable {

    public enum PlayState {
        RESET,
        PLAYING,
        PAUSED;
    }

    public static interface OnPlayStateChangedListener {

        void onPlayStateChange(IPlayableContent source, PlayState newState);
    }

    boolean play();

    boolean pause();

    void release();

    boolean reset();

    PlayState getPlayState();

    void setOnPlayStateChangedListener(OnPlayStateChangedListener listener);

    boolean changeVolume(float volume);

    float getVolume();

}
