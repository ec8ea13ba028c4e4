package jp.co.sylalio.bepal.android.content;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.view.KeyEvent;

import javax.inject.Inject;
import javax.inject.Singleton;

import jp.co.sylalio.bepal.android.MainApplication;
import jp.co.sylalio.bepal.android.content.delegates.IPlayable;
import jp.co.sylalio.bepal.android.content.overlays.AudioPlayable;
import jp.co.sylalio.bepal.android.debug.log.DpsLog;
import jp.co.sylalio.bepal.android.debug.log.DpsLogCategory;
import jp.co.sylalio.bepal.android.foliomodel.AudioOverlay;
import jp.co.sylalio.bepal.android.folioview.FolioActivity;
import jp.co.sylalio.bepal.android.signal.Signal;
import jp.co.sylalio.bepal.android.utils.ActivityLifecycleService;
import jp.co.sylalio.bepal.android.utils.MediaUtils;

/**
 * This class is used to manage the playback of tile content.  In addition to ensuring
 * that there is only one focused content at a given time, this also manages the background
 * audio playback.
 *
 */
@Singleton
public class MediaPlaybackManager extends BroadcastReceiver {
	
	@Inject
	ActivityLifecycleService _activityLifecycleService;
	
	@Inject
	MediaUtils _mediaUtils;
	
	private IPlayableContent _foregroundPlayable = null;
	
	/**
	 * This is static, so the background audio reference is shared by every instance of the class.
	 */
	private static AudioPlayable _backgroundAudioPlayable = null;
	
	private RemoteControlClient _backgroundAudioRemoteControlClient = null;
	
	private final IPlayable.OnPlayStateChangedListener _backgroundAudioPlayStateListener = new IPlayable.OnPlayStateChangedListener() {
		
		@Override
		public void onPlayStateChange(final IPlayableContent playable, final IPlayable.PlayState playState) {

			// Only the current background playable updates the notification and remote control.
			// Events from a replaced playable are ignored.
			if (_backgroundAudioPlayable == playable) {
				
				_mediaUtils.startBackgroundAudioService(_backgroundAudioPlayable, "UPDATE_BACKGROUND_AUDIO_NOTIFICATION");
				
				if (_backgroundAudioRemoteControlClient != null) {
					// Every state other than PLAYING is shown as paused.
					_backgroundAudioRemoteControlClient.setPlaybackState(playState == IPlayable.PlayState.PLAYING
							? RemoteControlClient.PLAYSTATE_PLAYING
							: RemoteControlClient.PLAYSTATE_PAUSED);
				}
			}
		}
	};
	
	private final Signal.Handler<Activity> _activityPausedHandler = new Signal.Handler<Activity>() {

		@Override
		public void onDispatch(final Activity activity) {
			
			// Only a FolioActivity pause stops the focus content. The reference is kept unless the
			// activity is finishing.
			if (activity instanceof FolioActivity) {
				
				if (_foregroundPlayable != null) {
					
					_foregroundPlayable.getPlayDelegate().pause();
					_foregroundPlayable.getPlayDelegate().release();

					if (activity.isFinishing()) {
						_foregroundPlayable = null;
					}
				}
			}
		}
	};
	
	@Inject
	public MediaPlaybackManager() {
		// Self-injection is skipped when no application exists. The fields then stay null until
		// the inject adapter sets them, and the pause handler is not registered.
		if (MainApplication.getApplication() != null) {
			MainApplication.getApplication().getApplicationGraph().inject(this);
		}
		if (_activityLifecycleService != null && _activityLifecycleService.getActivityPausedSignal() != null) {
			_activityLifecycleService.getActivityPausedSignal().add(_activityPausedHandler);
		}
	}
	
	/**
	 * Sets the {@link IPlayableContent} that has focus, ensuring that only one other
	 * piece of playable content is active at a given time
	 * 
	 * @param playable The focus content that is to be played.
	 */
	public void setFocusContent(final IPlayableContent playable) {
		
		// Setting the same playable again does nothing.
		if (_foregroundPlayable != playable) {
			
			// A new focus playable stops background audio as well. Clearing focus with null stops
			// only the current foreground and leaves background audio playing. stopPlayables also
			// clears _foregroundPlayable before it is reassigned.
			stopPlayables(playable != null, true);
			
			_foregroundPlayable = playable;
		}
	}
	
	/**
	 * Sets the {@link AudioPlayable} that should remain active, even when focus visual content
	 * has changed
	 * 
	 * @param playable The {@link AudioPlayable} to play in the background.
	 */
	public void setBackgroundAudioPlayable(final AudioPlayable playable) {
		
		if (_backgroundAudioPlayable != playable) {
			
			// The old background audio is always stopped. The foreground is stopped only when a
			// new, non-null background playable is set.
			stopPlayables(true, playable != null);
			
			if (_backgroundAudioPlayable != null) {			
				// The listener is detached from the old playable so its later state changes no
				// longer reach this manager.
				_backgroundAudioPlayable.getPlayDelegate().setOnPlayStateChangedListener(null);
			}
			
			_backgroundAudioPlayable = playable;
			
			if (_backgroundAudioPlayable != null) {
				
				_backgroundAudioPlayable.getPlayDelegate().setOnPlayStateChangedListener(_backgroundAudioPlayStateListener);
				
				// This pushes the current state right away, so the notification reflects the new
				// playable without waiting for a state change.
				_backgroundAudioPlayStateListener.onPlayStateChange(_backgroundAudioPlayable, _backgroundAudioPlayable.getPlayDelegate().getPlayState());
			}
		}
		
		// This block runs even when the playable did not change. It registers the remote control
		// client again and refreshes its metadata.
		if (_backgroundAudioPlayable != null) {
			
			_backgroundAudioRemoteControlClient = _mediaUtils.registerRemoteControlClient(this);
			
			final String displaySubtext = _backgroundAudioPlayable.getDisplaySubtext();
			
			_backgroundAudioRemoteControlClient.editMetadata(true)
				.putString(MediaMetadataRetriever.METADATA_KEY_TITLE, _backgroundAudioPlayable.getDisplayTitle())
				.putString(MediaMetadataRetriever.METADATA_KEY_AUTHOR, displaySubtext)
				.putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, displaySubtext)
				.putString(MediaMetadataRetriever.METADATA_KEY_ALBUM, displaySubtext)
				.putLong(MediaMetadataRetriever.METADATA_KEY_DURATION, _backgroundAudioPlayable.getDuration())
				.apply();
			
			// The playback state is set to PLAYING here, whatever state the listener reported
			// above.
			_backgroundAudioRemoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
			
		} else if (_backgroundAudioRemoteControlClient != null) {
			
			// Once no background playable remains, the remote control client is unregistered and
			// dropped.
			_mediaUtils.unregisterRemoteControlClient(_backgroundAudioRemoteControlClient);
			
			_backgroundAudioRemoteControlClient = null;
		}

	}
	
	/**
	 * Paused playables are also released. Only the foreground reference is cleared here; the
	 * caller replaces the background reference.
	 */
	private void stopPlayables(final boolean stopBackground, final boolean stopForeground) {
		
		if (_backgroundAudioPlayable != null && stopBackground) {
			_backgroundAudioPlayable.getPlayDelegate().pause();
			_backgroundAudioPlayable.getPlayDelegate().release();
		}
		
		if (_foregroundPlayable != null && stopForeground) {
			
			_foregroundPlayable.getPlayDelegate().pause();
			_foregroundPlayable.getPlayDelegate().release();
							
			_foregroundPlayable = null;
		}
	}
	
	/**
	 * Returns the current content that has focus 
	 * 
	 * @return content that has focus
	 */
	public IPlayableContent getFocusContent() {
		return _foregroundPlayable;
	}
	
	/**
	 * Returns the {@link AudioPlayable} content that is identified as background audio
	 * 
	 * @return The {@link AudioPlayable} content that is identified as background audio
	 */
	public AudioPlayable getBackgroundAudioPlayable() {
		return _backgroundAudioPlayable;
	}
	
	/**
	 * When navigating between articles, the foreground content is reset, releases its
	 * resources and loses focus.
	 */
	public void onFocusArticleChanged() {
		if (_foregroundPlayable != null) {
			// Unlike the other stop paths, this uses reset rather than pause before release.
			_foregroundPlayable.getPlayDelegate().reset();
			_foregroundPlayable.getPlayDelegate().release();
			_foregroundPlayable = null;
		}
	}
	
	/**
	 * Handles audio-becoming-noisy and media button broadcasts. This instance is handed to
	 * the RemoteControlClient registration for the background audio.
	 */
	@Override
	public void onReceive(final Context context, final Intent intent) {
		
		final String intentAction = intent.getAction();
		// This may be null for broadcasts without a key event. It is only dereferenced in the
		// media button branch.
		final KeyEvent keyEvent = (KeyEvent) intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
		
		if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intentAction)) {
			
			// The instanceof check also covers a null focus, and limits the noisy-output pause to
			// audio content.
			if (_foregroundPlayable instanceof AudioPlayable) {
				
				final IPlayable playable = _foregroundPlayable.getPlayDelegate();
				final AudioOverlay audioOverlay = ((AudioPlayable) _foregroundPlayable).getAudioOverlay();
				
				DpsLog.d(DpsLogCategory.AUDIO, "Received ACTION_AUDIO_BECOMING_NOISY event. Audio output may have changed. Pausing foreground audio. %s", audioOverlay.id);
				
				playable.pause();
			}
			
			if (_backgroundAudioPlayable != null) {
				
				DpsLog.d(DpsLogCategory.AUDIO, "Received ACTION_AUDIO_BECOMING_NOISY event. Audio output may have changed. Pausing background audio. %s", _backgroundAudioPlayable.getAudioOverlay().id);
				
				_backgroundAudioPlayable.getPlayDelegate().pause();
			}
		}
		else if (Intent.ACTION_MEDIA_BUTTON.equals(intentAction)) {
			// Only key-up events are handled, so each button press acts once. Buttons are ignored
			// while there is no background audio.
			if (_backgroundAudioPlayable == null || keyEvent.getAction() != KeyEvent.ACTION_UP) {
				return;
			}
			
			String action = null;
			switch (keyEvent.getKeyCode()) {
				case KeyEvent.KEYCODE_HEADSETHOOK:
				case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
					// The headset hook button is treated as a play/pause toggle.
					action = "TOGGLE_BACKGROUND_AUDIO";
					break;
					
				case KeyEvent.KEYCODE_MEDIA_PLAY:
					action = "PLAY_BACKGROUND_AUDIO";
					break;
					
				case KeyEvent.KEYCODE_MEDIA_PAUSE:
					action = "PAUSE_BACKGROUND_AUDIO";
					break;
					
				case KeyEvent.KEYCODE_MEDIA_STOP:
					action = "STOP_BACKGROUND_AUDIO";
					break;
					
				default:
					break;
			}
			
			// Unlisted key codes are ignored.
			if (action != null) {
				_mediaUtils.startBackgroundAudioService(_backgroundAudioPlayable, action);
			}
		}
	}
}
