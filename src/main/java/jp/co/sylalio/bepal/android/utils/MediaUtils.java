/*
 * Wraps the system AudioManager, which is fetched once from the application context, for
 * media-button handling and playback. registerRemoteControlClient first registers the media-button
 * receiver, then builds a client whose broadcasts target that same receiver. The caller keeps the
 * returned client and later passes it to unregisterRemoteControlClient. The class also hands out
 * new MediaPlayer instances and starts the background audio service with a playable's URI.
 */
package jp.co.sylalio.bepal.android.utils;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RemoteControlClient;

import javax.inject.Inject;
import javax.inject.Singleton;

import jp.co.sylalio.bepal.android.MainApplication;
import jp.co.sylalio.bepal.android.content.overlays.AudioPlayable;
import jp.co.sylalio.bepal.android.content.overlays.BackgroundAudioService;

@Singleton
public class MediaUtils
{
    private final AudioManager _audioManager;

    @Inject
    public MediaUtils()
    {
        _audioManager = (AudioManager) MainApplication.getAppContext().getSystemService(Context.AUDIO_SERVICE);
    }

    public void registerMediaButtonEventReceiver(BroadcastReceiver mediaButtonReceiver)
    {
        // Only this app's package and the receiver's runtime class name are used here, not the
        // instance that was passed in.
        final ComponentName eventReceiver =
                new ComponentName(MainApplication.getAppContext().getPackageName(), mediaButtonReceiver.getClass()
                        .getName());
        _audioManager.registerMediaButtonEventReceiver(eventReceiver);
    }

    public RemoteControlClient registerRemoteControlClient(BroadcastReceiver mediaButtonReceiver)
    {
        registerMediaButtonEventReceiver(mediaButtonReceiver);

        final ComponentName eventReceiver =
                new ComponentName(MainApplication.getAppContext().getPackageName(), mediaButtonReceiver.getClass()
                        .getName());
        final Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        mediaButtonIntent.setComponent(eventReceiver);
        // The PendingIntent uses request code 0 and flags 0, so a matching intent for the same
        // component reuses the existing PendingIntent.
        final PendingIntent mediaPendingIntent =
                PendingIntent.getBroadcast(MainApplication.getAppContext(), 0, mediaButtonIntent, 0);
        final RemoteControlClient remoteControlClient = new RemoteControlClient(mediaPendingIntent);
        _audioManager.registerRemoteControlClient(remoteControlClient);
        // The flags are set after registration and enable only the stop, pause and play keys.
        remoteControlClient.setTransportControlFlags(RemoteControlClient.FLAG_KEY_MEDIA_STOP
                | RemoteControlClient.FLAG_KEY_MEDIA_PAUSE | RemoteControlClient.FLAG_KEY_MEDIA_PLAY);
        return remoteControlClient;
    }

    public void unregisterRemoteControlClient(RemoteControlClient remoteControlClient)
    {
        // Only the client is unregistered; the media-button receiver registration made along with
        // it stays in place.
        _audioManager.unregisterRemoteControlClient(remoteControlClient);
    }

    public AudioManager getAudioManager()
    {
        return _audioManager;
    }

    public MediaPlayer getMediaPlayer()
    {
        // Returns a new player on every call, and the caller owns it.
        return new MediaPlayer();
    }

    /** delegates to {@link BackgroundAudioService} for playback */
    public void startBackgroundAudioService(AudioPlayable playable, String action)
    {
        Intent intent = new Intent(action);
        // String.valueOf turns a null URI into the text "null" instead of throwing.
        intent.putExtra("playable_uri", String.valueOf(playable.getAudioOverlay().uri));
        intent.setClassName(BackgroundAudioService.PACKAGE_NAME, BackgroundAudioService.CLASS_NAME);
        MainApplication.getAppContext().startService(intent);
    }
}
