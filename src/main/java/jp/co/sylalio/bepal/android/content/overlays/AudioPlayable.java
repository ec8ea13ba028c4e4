/*
 * Plays one audio overlay of an article through a MediaPlayer created on demand, and reports its
 * position to an optional listener. Callers drive it through the IPlayable delegate built in the
 * constructor, and executeAction maps the overlay start, pause and stop actions onto that
 * delegate's calls. Playback starts in two steps: play() prepares the player asynchronously, then
 * onPrepared() starts it only if the delegate is still PLAYING. Audio focus changes, track
 * completion and a progress runnable that reposts itself all feed back through the same delegate.
 * Every delegate call except changeVolume must run on the main thread.
 */
package jp.co.sylalio.bepal.android.content.overlays;

import android.media.AudioManager;
import android.media.MediaPlayer;

import jp.co.sylalio.bepal.android.MainApplication;
import jp.co.sylalio.bepal.android.analytics.overlays.OverlayTracker;
import jp.co.sylalio.bepal.android.content.IPlayableContent;
import jp.co.sylalio.bepal.android.content.MediaPlaybackManager;
import jp.co.sylalio.bepal.android.content.delegates.ContentPlayDelegate;
import jp.co.sylalio.bepal.android.content.delegates.IPlayable;
import jp.co.sylalio.bepal.android.content.overlays.binding.IOverlayActionTarget;
import jp.co.sylalio.bepal.android.debug.log.DpsLog;
import jp.co.sylalio.bepal.android.debug.log.DpsLogCategory;
import jp.co.sylalio.bepal.android.foliomodel.AudioOverlay;
import jp.co.sylalio.bepal.android.foliomodel.OnEventOverlayBinding;
import jp.co.sylalio.bepal.android.foliomodel.OverlayAction;
import jp.co.sylalio.bepal.android.foliomodel.PauseOverlayAction;
import jp.co.sylalio.bepal.android.foliomodel.StartOverlayAction;
import jp.co.sylalio.bepal.android.foliomodel.StopOverlayAction;
import jp.co.sylalio.bepal.android.instantviewing.InstantViewingUtils;
import jp.co.sylalio.bepal.android.model.Article;
import jp.co.sylalio.bepal.android.utils.MediaUtils;
import jp.co.sylalio.bepal.android.utils.concurrent.CalledFromWrongThreadException;
import jp.co.sylalio.bepal.android.utils.concurrent.ThreadUtils;

public class AudioPlayable implements AudioManager.OnAudioFocusChangeListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener,
        IPlayableContent, IOverlayActionTarget {

    /**
     * Internal attributes
     */
    private final MediaUtils _mediaUtils;
    private final AudioManager _audioManager;
    private final MediaPlaybackManager _mediaPlaybackManager;
    private final InstantViewingUtils _instantViewingUtils;

    private final Article _article;

    /**
     * Null until play() creates it, and null again after reset() or release().
     */
    private MediaPlayer _mediaPlayer = null;

    /**
     * Playback position in milliseconds, sampled by the progress runnable, saved by release() and
     * zeroed by reset(); onPrepared() seeks to it, so a released overlay resumes where it stopped.
     */
    private int _seekProgress = 0;
    /**
     * Zero until the first onPrepared() reads it from the player; it is kept after release so the
     * listener can still show it.
     */
    private int _duration = 0;

    /**
     * Set only when requestAudioFocus is granted, so abandonFocus() gives focus back only if it
     * was really held.
     */
    private boolean _hasDeviceAudioFocus = false;
    /**
     * True from onPrepared() until the player is reset or released; start, setVolume and position
     * reads wait for it.
     */
    private boolean _isMediaPlayerPrepared = false;

    private final AudioOverlay _audioOverlay;
    private final OverlayTracker _tracker;
    private final ThreadUtils _threadUtils;

    private final IPlayable _playDelegate;

    /**
     * Used only to shorten the progress interval for short audio; a value of zero or less leaves
     * the default.
     */
    private final int _pauseAssetCount;
    private ProgressListener _progressListener = null;
    /**
     * Delay between progress updates while playing; onPrepared() may lower it but never raises it
     * above 314.
     */
    private int _progressUpdateInterval = 314;

    /**
     * Publicly accessible methods
     */

    public AudioPlayable(Article article, AudioOverlay audioOverlay, int pauseAssetCount, OverlayTracker tracker, ThreadUtils threadUtils, MediaUtils mediaUtils,
            MediaPlaybackManager mediaPlaybackManager, InstantViewingUtils instantViewingUtils) {
        this._pauseAssetCount = pauseAssetCount;
        this._tracker = tracker;
        this._threadUtils = threadUtils;
        this._mediaUtils = mediaUtils;
        this._audioManager = mediaUtils.getAudioManager();
        this._mediaPlaybackManager = mediaPlaybackManager;
        this._instantViewingUtils = instantViewingUtils;
        this._article = article;
        this._audioOverlay = audioOverlay;
        // Play, pause, reset and changeVolume run the base delegate's version first and touch the
        // player only when it returns true, passing a false result back to the caller; release
        // always goes on after the base call.
        this._playDelegate = new ContentPlayDelegate(this) {
            @Override
            public boolean play() {
                if (!AudioPlayable.this._threadUtils.isMainThread()) {
                    throw new CalledFromWrongThreadException("Must call play() on main thread");
                }
                boolean result = true;
                // trackStart is sent on every accepted play(), including a resume of an existing
                // player.
                if (super.play()) {
                    AudioPlayable.this._tracker.trackStart(false);
                    // With no player, a new one is created and prepared asynchronously; playback
                    // itself begins later in onPrepared().
                    if (AudioPlayable.this._mediaPlayer == null) {
                        try {
                            DpsLog.d(DpsLogCategory.AUDIO, "Audio media player is null. Preparing player for playback. continuePlayingInBackground=%b, id=%s",
                                    AudioPlayable.this._audioOverlay.continuePlayingInBackground, AudioPlayable.this._audioOverlay.id);

                            // Background overlays become the manager's background playable, which
                            // BackgroundAudioService reads for its notification; other overlays
                            // become the focused content.
                            if (AudioPlayable.this._audioOverlay.continuePlayingInBackground) {
                                AudioPlayable.this._mediaPlaybackManager.setBackgroundAudioPlayable(AudioPlayable.this);
                            } else {
                                AudioPlayable.this._mediaPlaybackManager.setFocusContent(AudioPlayable.this);
                            }
                            AudioPlayable.this._mediaPlayer = AudioPlayable.this._mediaUtils.getMediaPlayer();
                            // Listeners are set before prepareAsync so that preparation, error and
                            // completion callbacks come back to this object.
                            AudioPlayable.this._mediaPlayer.setOnCompletionListener(AudioPlayable.this);
                            AudioPlayable.this._mediaPlayer.setOnErrorListener(AudioPlayable.this);
                            AudioPlayable.this._mediaPlayer.setOnPreparedListener(AudioPlayable.this);
                            // Instant Viewing content may be played from its remote URI
                            AudioPlayable.this._mediaPlayer.setDataSource(MainApplication.getAppContext(), AudioPlayable.this._instantViewingUtils
                                    .getRemoteUriIfNecessary(AudioPlayable.this._audioOverlay.uri));
                            // STREAM_MUSIC matches the stream passed to requestAudioFocus.
                            AudioPlayable.this._mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                            AudioPlayable.this._mediaPlayer.prepareAsync();
                        } catch (final Exception e) {
                            DpsLog.e(DpsLogCategory.AUDIO, e, "Failed to setDataSource for overlay %s", AudioPlayable.this._audioOverlay.id);
                            reset();
                            release();
                        }
                    } else if (AudioPlayable.this._isMediaPlayerPrepared && (!AudioPlayable.this._mediaPlayer.isPlaying())) {
                        gainFocusAndStartPlaying();
                    }
                } else {
                    result = false;
                }
                return result;
            }

            @Override
            public boolean pause() {
                if (!AudioPlayable.this._threadUtils.isMainThread()) {
                    throw new CalledFromWrongThreadException("Must call pause() on main thread");
                }
                boolean result = true;
                // Only a running player is paused, but trackStop is sent whenever the base pause
                // is accepted, even if nothing was playing.
                if (super.pause()) {
                    if ((AudioPlayable.this._mediaPlayer != null) && (AudioPlayable.this._mediaPlayer.isPlaying())) {
                        DpsLog.d(DpsLogCategory.AUDIO, "Pausing audio overlay: %s", AudioPlayable.this._audioOverlay.id);
                        AudioPlayable.this._mediaPlayer.pause();
                    }
                    AudioPlayable.this._tracker.trackStop();
                } else {
                    result = false;
                }
                return result;
            }

            @Override
            public void release() {
                if (!AudioPlayable.this._threadUtils.isMainThread()) {
                    throw new CalledFromWrongThreadException("Must call release() on main thread");
                }
                super.release();
                // With a live player, the listener first gets the last sampled position as not
                // playing; then the current position is saved, so the next play() builds a new
                // player that seeks back to it.
                if (AudioPlayable.this._mediaPlayer != null) {
                    DpsLog.d(DpsLogCategory.AUDIO, "Releasing audio overlay: %s", AudioPlayable.this._audioOverlay.id);
                    if (AudioPlayable.this._progressListener != null) {
                        AudioPlayable.this._progressListener.onProgress(false, AudioPlayable.this._seekProgress, AudioPlayable.this._duration);
                    }
                    AudioPlayable.this._seekProgress = AudioPlayable.this._mediaPlayer.getCurrentPosition();
                    AudioPlayable.this._mediaPlayer.release();
                    AudioPlayable.this._mediaPlayer = null;
                    AudioPlayable.this._isMediaPlayerPrepared = false;
                    abandonFocus();
                }
            }

            @Override
            public boolean reset() {
                if (!AudioPlayable.this._threadUtils.isMainThread()) {
                    throw new CalledFromWrongThreadException("Must call reset() on main thread");
                }
                // The position is zeroed and reported before the base check, so even a refused
                // reset rewinds the listener's view, and the next prepare starts from the
                // beginning.
                AudioPlayable.this._seekProgress = 0;
                if (AudioPlayable.this._progressListener != null) {
                    AudioPlayable.this._progressListener.onProgress(false, AudioPlayable.this._seekProgress, AudioPlayable.this._duration);
                }
                boolean result = true;
                if (super.reset()) {
                    DpsLog.d(DpsLogCategory.AUDIO, "Resetting audio overlay: %s", AudioPlayable.this._audioOverlay.id);
                    // Unlike release(), this does not save the position; in a stop (reset and then
                    // release), release() then finds a null player and does nothing.
                    if (AudioPlayable.this._mediaPlayer != null) {
                        AudioPlayable.this._mediaPlayer.release();
                        AudioPlayable.this._mediaPlayer = null;
                        AudioPlayable.this._isMediaPlayerPrepared = false;
                        AudioPlayable.this.abandonFocus();
                    }
                } else {
                    result = false;
                }
                return result;
            }

            @Override
            public boolean changeVolume(float volume) {
                boolean result = true;
                if (super.changeVolume(volume)) {
                    // Before preparation the volume is not set here; onPrepared() applies the
                    // delegate's getVolume() instead.
                    if ((AudioPlayable.this._mediaPlayer != null) && AudioPlayable.this._isMediaPlayerPrepared) {
                        AudioPlayable.this._mediaPlayer.setVolume(volume, volume);
                    }
                } else {
                    result = false;
                }
                return result;
            }
        };
    }

    /**
     * Posting with no delay sends a first update at once; after that, the runnable reposts itself
     * only while the player is playing.
     */
    public void setProgressListener(ProgressListener progressListener) {
        this._progressListener = progressListener;
        if (this._progressListener != null) {
            this._threadUtils.postOnUiThread(this._progressRunnable, 0, true);
        }
    }

    public AudioOverlay getAudioOverlay() {
        return this._audioOverlay;
    }

    public Article getArticle() {
        return this._article;
    }

    /**
     * Helper methods
     */
    private void gainFocusAndStartPlaying() {
        // Needs a non-null, prepared player. If focus is refused, it pauses through the delegate
        // instead of playing without focus; if focus is granted, it also restarts the progress
        // loop.
        DpsLog.d(DpsLogCategory.AUDIO, "Gain focus and start playing audio for overlay %s", this._audioOverlay.id);
        if (this._audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            this._hasDeviceAudioFocus = true;
            this._mediaPlayer.start();
            if (this._progressListener != null) {
                this._threadUtils.postOnUiThread(this._progressRunnable, 0, true);
            }
        } else {
            this._playDelegate.pause();
        }
    }

    /**
     * Clearing the flag before abandoning focus makes repeated calls harmless.
     */
    private void abandonFocus() {
        if (this._hasDeviceAudioFocus) {
            this._hasDeviceAudioFocus = false;
            this._audioManager.abandonAudioFocus(this);
        }
    }

    public OverlayTracker getTracker() {
        return this._tracker;
    }

    /**
     * Falls back to the overlay id when the article title is null or blank; for example, a title
     * of "  " gives the id, and " Jazz " gives "Jazz".
     */
    public String getDisplayTitle() {
        String title = this._article.getTitle();
        if ((title == null) || (title.trim().isEmpty())) {
            title = this._audioOverlay.id;
        }
        title = title.trim();
        return title;
    }

    /**
     * A non-blank folio number is returned as is, without trimming; otherwise the trimmed magazine
     * title is returned, or an empty string when that is null.
     */
    public String getDisplaySubtext() {
        String text = this._article.getFolio().getFolioNumber();
        if (text == null || text.trim().isEmpty()) {
            text = this._article.getFolio().getMagazineTitle();
            if (text == null) {
                text = "";
            } else {
                text = text.trim();
            }
        }
        return text;
    }

    public int getDuration() {
        return this._duration;
    }

    public int getProgress() {
        return this._seekProgress;
    }

    @Override
    public IPlayable getPlayDelegate() {
        return this._playDelegate;
    }

    @Override
    public void executeAction(OverlayAction action, IOverlayActionTarget.ExecutionDelegate executionDelegate, OnEventOverlayBinding.Type interactionType) {
        // Stop runs reset() before release(), so the position returns to zero instead of being
        // saved for a resume; other action types are ignored.
        if (action instanceof StartOverlayAction) {
            this._playDelegate.play();

        } else if (action instanceof PauseOverlayAction) {
            this._playDelegate.pause();

        } else if (action instanceof StopOverlayAction) {
            this._playDelegate.reset();
            this._playDelegate.release();
        }
    }

    /**
     * MediaPlayer Listeners
     */
    @Override
    public void onPrepared(MediaPlayer preparedPlayer) {
        // Callbacks from a player that has since been replaced or released are ignored by
        // comparing it with the current one.
        if ((preparedPlayer != null) && (this._mediaPlayer == preparedPlayer)) {
            DpsLog.d(DpsLogCategory.AUDIO, "Audio finished preparing. %s", this._audioOverlay.id);

            this._isMediaPlayerPrepared = true;
            this._duration = this._mediaPlayer.getDuration();
            // Worked example: a 4000 ms clip with 10 pause assets gives 4000 / 10 / 2 = 200, so
            // updates come every 200 instead of every 314; a 60000 ms clip gives 3000, and the min
            // keeps 314.
            if ((this._duration > 0) && (this._pauseAssetCount > 0)) {
                this._progressUpdateInterval = Math.min(314, (this._duration / this._pauseAssetCount) / 2);
            }
            // The seek resumes from a position saved by release(); after reset() or a first play
            // it is zero.
            this._mediaPlayer.seekTo(this._seekProgress);
            this._mediaPlayer.setVolume(this._playDelegate.getVolume(), this._playDelegate.getVolume());
            // Only a delegate still in PLAYING starts playback, so a pause or reset issued while
            // the player was preparing wins.
            switch (this._playDelegate.getPlayState()) {
            case PLAYING:
                gainFocusAndStartPlaying();
                break;
            case PAUSED:
            case RESET:
            default:
            }
        }
    }

    @Override
    public void onCompletion(MediaPlayer completedPlayer) {
        // At the end of the track the overlay is reset and released, so the next play starts from
        // the beginning with a new player.
        if ((completedPlayer != null) && (this._mediaPlayer == completedPlayer)) {
            DpsLog.d(DpsLogCategory.AUDIO, "Audio play completed. Resetting overlay. %s", this._audioOverlay.id);
            this._tracker.trackStop();
            this._playDelegate.reset();
            this._playDelegate.release();
        }
    }

    @Override
    public boolean onError(MediaPlayer player, int what, int extra) {
        DpsLog.e(DpsLogCategory.AUDIO, "An error occured preparing audio for playback (what=%d, extra=%d) (id = %s)", what, extra, this._audioOverlay.id);
        // Returning false tells MediaPlayer that the error was not handled, so it calls
        // onCompletion(), which resets and releases this overlay.
        return false;
    }

    /**
     * AudioManager Listener
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        // Ducking drops to 20% volume, and a later AUDIOFOCUS_GAIN restores full volume; a
        // transient loss only pauses, while a permanent loss pauses and then releases, which saves
        // the position and abandons focus.
        switch (focusChange) {
        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
            DpsLog.d(DpsLogCategory.AUDIO, "Temporarily lost audio focus. Decreasing the audio volume until focus is restored. %s", this._audioOverlay.id);
            this._playDelegate.changeVolume(0.2F);
            break;
        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            DpsLog.d(DpsLogCategory.AUDIO, "Lost audio focus. Pausing the audio overlay. %s", this._audioOverlay.id);
            this._playDelegate.pause();
            break;
        case AudioManager.AUDIOFOCUS_LOSS:
            DpsLog.d(DpsLogCategory.AUDIO, "Lost audio focus. Resetting the audio overlay. %s", this._audioOverlay.id);
            this._playDelegate.pause();
            this._playDelegate.release();
            break;
        case AudioManager.AUDIOFOCUS_GAIN:
            DpsLog.d(DpsLogCategory.AUDIO, "Gained audio focus. Restoring the audio volume back to normal. %s", this._audioOverlay.id);
            this._playDelegate.changeVolume(1.0F);
            break;
        default:
            DpsLog.v(DpsLogCategory.AUDIO, "Unhandled audio focus change %d - %s", focusChange, this._audioOverlay.id);
            break;
        }
    }

    /**
     * Progress update runnable
     */
    private final Runnable _progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (AudioPlayable.this._progressListener != null) {
                boolean playing = false;
                // A released player, or one still preparing, reports the stored position as not
                // playing and ends the loop.
                if ((AudioPlayable.this._mediaPlayer != null) && AudioPlayable.this._isMediaPlayerPrepared) {
                    try {
                        // playing stays false if either call throws, which also stops the
                        // reposting below.
                        playing = AudioPlayable.this._mediaPlayer.isPlaying();
                        AudioPlayable.this._seekProgress = AudioPlayable.this._mediaPlayer.getCurrentPosition();
                    } catch (IllegalStateException e) {
                        // Might have been reset by the time posted runnable executes
                    }
                    AudioPlayable.this._progressListener.onProgress(playing, AudioPlayable.this._seekProgress, AudioPlayable.this._duration);
                    if (playing) {
                        AudioPlayable.this._threadUtils.postOnUiThread(AudioPlayable.this._progressRunnable, AudioPlayable.this._progressUpdateInterval, true);
                    }
                } else {
                    AudioPlayable.this._progressListener.onProgress(false, AudioPlayable.this._seekProgress, AudioPlayable.this._duration);

                }
            }
            // This runs even without a listener, so any run that finds no player, or a stopped
            // one, sends trackStop.
            if ((AudioPlayable.this._mediaPlayer == null) || (!AudioPlayable.this._mediaPlayer.isPlaying())) {
                AudioPlayable.this._tracker.trackStop();
            }
        }
    };

    /**
     * Progress and duration are MediaPlayer milliseconds; isPlaying is false in every update sent
     * from release(), reset() or a stopped player.
     */
    public static interface ProgressListener {
        public void onProgress(boolean isPlaying, int progress, int duration);
    }
}
