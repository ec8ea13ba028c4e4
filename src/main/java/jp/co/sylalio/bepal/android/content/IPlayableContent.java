/*
 * Content that can be played exposes its playback through an IPlayable delegate.
 */
package jp.co.sylalio.bepal.android.content;

import jp.co.sylalio.bepal.android.content.delegates.IPlayable;

public interface IPlayableContent {
    IPlayable getPlayDelegate();
}
