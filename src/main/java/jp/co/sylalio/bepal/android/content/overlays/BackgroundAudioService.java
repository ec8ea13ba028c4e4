/*
 * Foreground service that shows an ongoing notification for the playback manager's background
 * audio playable and carries out play, pause, toggle, stop and refresh commands sent to it.
 * onCreate() builds the notification view and builder once. updatePlayable() reloads the playable,
 * fills in the title, subtext and button intents, and re-posts the notification; it runs again on
 * every onStartCommand before the action reaches the playable's delegate. The service stops itself
 * when no background playable is set, on stop, and when a toggle or refresh finds the delegate
 * RESET.
 */
package jp.co.sylalio.bepal.android.content.overlays;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import javax.inject.Inject;

import jp.co.sylalio.bepal.android.MainApplication;
import jp.co.sylalio.bepal.android.R;
import jp.co.sylalio.bepal.android.content.MediaPlaybackManager;
import jp.co.sylalio.bepal.android.content.delegates.IPlayable;
import jp.co.sylalio.bepal.android.debug.log.DpsLog;
import jp.co.sylalio.bepal.android.debug.log.DpsLogCategory;

public class BackgroundAudioService extends Service {

    /**
     * Intent actions matched in onStartCommand; only toggle and stop are attached to notification
     * buttons here.
     */
    private static final String UPDATE_BACKGROUND_AUDIO_NOTIFICATION = "UPDATE_BACKGROUND_AUDIO_NOTIFICATION";
    private static final String PAUSE_BACKGROUND_AUDIO = "PAUSE_BACKGROUND_AUDIO";
    private static final String PLAY_BACKGROUND_AUDIO = "PLAY_BACKGROUND_AUDIO";
    private static final String TOGGLE_BACKGROUND_AUDIO = "TOGGLE_BACKGROUND_AUDIO";
    private static final String STOP_BACKGROUND_AUDIO = "STOP_BACKGROUND_AUDIO";

    public static final String PACKAGE_NAME;
    public static final String CLASS_NAME;

    static {
        // Resolved when the class loads, so the application object must already exist; both values
        // address the button intents explicitly to this service.
        PACKAGE_NAME = MainApplication.getApplication().getPackageName();
        CLASS_NAME = BackgroundAudioService.class.getCanonicalName();
    }

    @Inject
    MediaPlaybackManager _mediaPlaybackManager;
    @Inject
    OverlayFactory _overlayFactory;

    private AudioPlayable _playable = null;

    private RemoteViews _remoteView = null;
    private NotificationCompat.Builder _builder = null;

    @Override
    public void onCreate() {
        // Injection must come first, because the factory and manager fields are null until then.
        MainApplication.getApplication().getApplicationGraph().inject(this);
        this._remoteView = this._overlayFactory.getViewForAudioNotification();
        this._remoteView.setImageViewResource(R.id.i_overlay_close_button, R.drawable.g_audio_close);
        this._builder = this._overlayFactory.getBuilderForAudioNotification(this);
        this._builder.setSmallIcon(R.drawable.g_audio_generic);
        this._builder.setOngoing(true);
        this._builder.setContent(this._remoteView);
        updatePlayable();
    }

    private void updatePlayable() {
        this._playable = this._mediaPlaybackManager.getBackgroundAudioPlayable();
        // Without a playable there is nothing to show, so the service stops instead of going to
        // the foreground.
        if (this._playable == null) {
            DpsLog.e(DpsLogCategory.AUDIO, "Failed to retrieve background audio playable for notification. Will not display notification.");
            stopSelf();
        } else {
            String title = this._playable.getDisplayTitle();
            this._builder.setTicker(title);

            this._remoteView.setTextViewText(R.id.i_overlay_title, title);
            this._remoteView.setTextViewText(R.id.i_overlay_subtext, this._playable.getDisplaySubtext());

            // Both PendingIntents use request code 0 with FLAG_UPDATE_CURRENT; their different
            // actions keep them distinct, and each rebuild replaces the extra with the current
            // overlay's URI.
            Intent toggleIntent = new Intent(TOGGLE_BACKGROUND_AUDIO);
            toggleIntent.putExtra("playable_uri", String.valueOf(this._playable.getAudioOverlay().uri));
            toggleIntent.setClassName(PACKAGE_NAME, CLASS_NAME);
            this._remoteView.setOnClickPendingIntent(R.id.i_overlay_audio_toggle,
                    PendingIntent.getService(MainApplication.getAppContext(), 0, toggleIntent, PendingIntent.FLAG_UPDATE_CURRENT));

            Intent stopIntent = new Intent(STOP_BACKGROUND_AUDIO);
            stopIntent.putExtra("playable_uri", String.valueOf(this._playable.getAudioOverlay().uri));
            stopIntent.setClassName(PACKAGE_NAME, CLASS_NAME);
            this._remoteView.setOnClickPendingIntent(R.id.i_overlay_stop_button,
                    PendingIntent.getService(MainApplication.getAppContext(), 0, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT));

            // Posting with the same id 11 each time updates the single notification in place.
            startForeground(11, this._builder.build());
        }
    }

    /**
     * Only the toggle icon changes; a RESET delegate stops the service without re-posting the
     * notification.
     */
    private void updatePlayState() {
        switch (this._playable.getPlayDelegate().getPlayState()) {
        case PLAYING:
            this._remoteView.setImageViewResource(R.id.i_overlay_audio_toggle, R.drawable.g_audio_pause);
            break;
        case PAUSED:
            this._remoteView.setImageViewResource(R.id.i_overlay_audio_toggle, R.drawable.g_audio_generic);
            break;
        case RESET:
            stopSelf();
            return;
        }
        startForeground(11, this._builder.build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart delivers a null intent
        String action = intent != null ? intent.getAction() : null;
        // Refreshing first means every command acts on whichever overlay is the current background
        // playable.
        updatePlayable();
        if (this._playable != null) {
            IPlayable playDelegate = this._playable.getPlayDelegate();
            if (TOGGLE_BACKGROUND_AUDIO.equals(action)) {
                switch (playDelegate.getPlayState()) {
                case PLAYING:
                    playDelegate.pause();
                    break;
                case PAUSED:
                    playDelegate.play();
                    break;
                case RESET:
                    stopSelf();
                    break;
                }

            } else if (PLAY_BACKGROUND_AUDIO.equals(action)) {
                playDelegate.play();
            } else if (PAUSE_BACKGROUND_AUDIO.equals(action)) {
                playDelegate.pause();
            } else if (UPDATE_BACKGROUND_AUDIO_NOTIFICATION.equals(action)) {
                updatePlayState();
            } else if (STOP_BACKGROUND_AUDIO.equals(action)) {
                // Stop also clears the manager's background playable before the service stops
                // itself.
                playDelegate.reset();
                this._mediaPlaybackManager.setBackgroundAudioPlayable(null);
                stopSelf();
            }
        }
        // START_STICKY lets the system recreate the service after it is killed; the restart's null
        // action matches no branch, so it only rebuilds the notification.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is started, not bound, so binding returns null.
        return null;
    }
}
