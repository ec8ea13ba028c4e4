/*
 * Robolectric tests of the sample folio's media article: taps and navto links drive its audio,
 * background audio, inline and fullscreen video, and the play/stop buttons that steer other
 * overlays. Results are read from ShadowMediaPlayer states, from the images the overlays show
 * (matched by their middle pixel), and from the notification of the background audio service.
 * Before each test, every player the app creates is recorded in order, and the two sample files
 * get fixed lengths so the shadow players can report progress and reach their end. Started service
 * intents are delivered by hand to one BackgroundAudioService controller. Video views get their
 * surfaces by hand through provideSurfaces.
 */
package jp.co.sylalio.bepal.android.content.overlays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.graphics.SurfaceTexture;
import android.view.KeyEvent;
import android.view.TextureView;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

import jp.co.sylalio.bepal.android.R;
import jp.co.sylalio.bepal.android.content.delegates.IPlayable;
import jp.co.sylalio.bepal.android.foliomodel.PauseOverlayAction;
import jp.co.sylalio.bepal.android.foliomodel.StartOverlayAction;
import jp.co.sylalio.bepal.android.content.MediaPlaybackManager;
import java.util.ArrayList;
import java.util.List;

/** The media article's audio and video overlays, and the bindings between its overlays. */
public class MediaOverlaysTest extends FolioViewerTestBase {
	/** The players the app made, in order. */
	private final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();

	/** The device would decode the sample media: their lengths are told to the players. */
	@Before
	public void sampleMedia() {
		// The listener is set before any player exists, so every player is appended and lastPlayer
		// is the newest one.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		// These lengths set the timing: the 4000 ms video is what the idleFor(4000) steps below
		// wait out.
		register("media/audio.wav", 3000);
		register("media/video.mp4", 4000);
	}

	private static void register(String path, int durationMs) {
		// The key is built from the folio file's Uri, the same file the overlays play, so the
		// shadow knows each file's length.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(),
				Uri.fromFile(new File(FOLIO, path))), new ShadowMediaPlayer.MediaInfo(durationMs, 0));
	}

	/** The display makes the video's surface available as soon as it asks for one (the GPU's part on a device). */
	private static void provideSurfaces(View view) {
		// Only a TextureView still without a surface is given one, so repeated calls do not
		// replace a surface it already has; the listener is called directly, so the view must have
		// set one by then.
		if (view instanceof TextureView && ((TextureView) view).getSurfaceTexture() == null) {
			SurfaceTexture surface = new SurfaceTexture(0);
			((TextureView) view).setSurfaceTexture(surface);
			((TextureView) view).getSurfaceTextureListener().onSurfaceTextureAvailable(surface, view.getWidth(), view.getHeight());
		}
		// The walk recurses through all children, so a TextureView anywhere under an overlay or a
		// whole decor view is reached.
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				provideSurfaces(((ViewGroup) view).getChildAt(i));
			}
		}
	}

	/**
	 * This needs at least one player to exist; with none, the get throws.
	 */
	private ShadowMediaPlayer lastPlayer() {
		return players.get(players.size() - 1);
	}

	@Test
	public void audioPlaysAndPausesOnTaps() throws Exception {
		openFolio();
		navTo("navto://media");
		View audio = overlay("media-audio");
		// The audio overlay shows play.png while idle and pause.png while playing, so its image
		// stands for its state.
		waitUntilShown(audio, "media/play.png");

		tap(audio);
		waitUntilShown(audio, "media/pause.png");
		assertEquals(ShadowMediaPlayer.State.STARTED, lastPlayer().getState());

		tap(audio);
		waitUntilShown(audio, "media/play.png");
		assertEquals(ShadowMediaPlayer.State.PAUSED, lastPlayer().getState());
	}

	/** The background audio service as the device runs it: created once, each started intent handed to it. */
	private ServiceController<BackgroundAudioService> audioService;

	/**
	 * This loop drains every queued startService intent; each must target BackgroundAudioService.
	 */
	private void runStartedServices() {
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			assertEquals(BackgroundAudioService.class.getName(), intent.getComponent().getClassName());
			// A new controller is built only for the first intent or after the service stopped
			// itself; otherwise the running instance gets the command, as on a device.
			if (audioService == null || shadowOf(audioService.get()).isStoppedBySelf()) {
				audioService = Robolectric.buildService(BackgroundAudioService.class, intent).create();
			}
			audioService.withIntent(intent).startCommand(0, 1);
		}
		// The main looper is drained afterwards so that work the service posted has run before the
		// asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The notification of the background audio service as the status bar shows it. */
	private View notificationView() {
		// This needs the service to be running, and reads the last notification it put in the
		// foreground.
		Notification notification = shadowOf(audioService.get()).getLastForegroundNotification();
		// The RemoteViews are inflated into a fresh FrameLayout so their views can be searched and
		// clicked like the status bar's.
		return notification.contentView.apply(RuntimeEnvironment.getApplication(), new FrameLayout(RuntimeEnvironment.getApplication()));
	}

	private static int shownResource(View notification, int id) {
		// The drawable's source resource id tells which icon the button shows.
		return shadowOf(((ImageView) notification.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/** Starts the background audio overlay with a tap. */
	private View playBackgroundAudio() throws Exception {
		openFolio();
		navTo("navto://media");
		View audio = overlay("media-audio-bg");
		tap(audio);
		waitUntilShown(audio, "media/pause.png");
		// The tap starts the service through an intent, which only runStartedServices delivers
		// here.
		runStartedServices();
		return audio;
	}

	@Test
	public void backgroundAudioNotificationTogglesAndStops() throws Exception {
		View audio = playBackgroundAudio();
		View notification = notificationView();
		// "Media" and "Vol. 1" are the article and folio names of the sample.
		assertEquals("Media", ((TextView) notification.findViewById(R.id.i_overlay_title)).getText().toString());
		assertEquals("Vol. 1", ((TextView) notification.findViewById(R.id.i_overlay_subtext)).getText().toString());
		assertEquals(R.drawable.g_audio_pause, shownResource(notification, R.id.i_overlay_audio_toggle));

		// The notification's toggle reaches the service through another started intent, which is
		// then delivered.
		notification.findViewById(R.id.i_overlay_audio_toggle).performClick();
		runStartedServices();
		assertEquals(ShadowMediaPlayer.State.PAUSED, lastPlayer().getState());
		waitUntilShown(audio, "media/play.png");
		// The notification is rebuilt, since the service posts a new one, and its toggle now shows
		// the generic audio icon.
		assertEquals(R.drawable.g_audio_generic, shownResource(notificationView(), R.id.i_overlay_audio_toggle));

		notificationView().findViewById(R.id.i_overlay_stop_button).performClick();
		runStartedServices();
		// Stop makes the service stop itself and moves the player to END.
		assertTrue(shadowOf(audioService.get()).isStoppedBySelf());
		assertEquals(ShadowMediaPlayer.State.END, lastPlayer().getState());
	}

	@Test
	public void mediaButtonsAndUnpluggingPauseBackgroundAudio() throws Exception {
		playBackgroundAudio();
		Context app = RuntimeEnvironment.getApplication();
		// The media-button broadcast is addressed to MediaPlaybackManager; the looper is drained
		// to deliver it, and then the service intent it causes is run.
		app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).setClassName(app, MediaPlaybackManager.class.getName())
				.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)));
		shadowOf(Looper.getMainLooper()).idle();
		runStartedServices();
		assertEquals(ShadowMediaPlayer.State.PAUSED, lastPlayer().getState());

		app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).setClassName(app, MediaPlaybackManager.class.getName())
				.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY)));
		shadowOf(Looper.getMainLooper()).idle();
		runStartedServices();
		assertEquals(ShadowMediaPlayer.State.STARTED, lastPlayer().getState());

		// ACTION_AUDIO_BECOMING_NOISY pauses with only a looper drain; no service intent has to be
		// run.
		app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(ShadowMediaPlayer.State.PAUSED, lastPlayer().getState());
	}

	/** Opens the media article and starts the inline video with a tap. */
	private VideoOverlayView playInlineVideo() throws Exception {
		openFolio();
		navTo("navto://media");
		VideoOverlayView video = overlay("media-video-inline");
		tap(video);
		// The surface is given after the tap, and 100 ms are idled so playback can begin.
		provideSurfaces(video);
		idleFor(100);
		return video;
	}

	@Test
	public void inlineVideoPlaysOnATapShowsItsControlsAndStopsAtTheEnd() throws Exception {
		VideoOverlayView video = playInlineVideo();
		CustomVideoView player = (CustomVideoView) video.findViewById(R.id.videoView);
		assertTrue(video.findViewById(R.id.videoView_interior).isShown());
		assertEquals(CustomVideoView.State.PLAYING, player.getState());
		assertEquals(ShadowMediaPlayer.State.STARTED, lastPlayer().getState());

		// After 1000 ms of playback, a tap on the video shows its controls.
		idleFor(1000);
		tap(video);
		View controls = video.findViewById(R.id.videoControls);
		assertTrue(controls.isShown());
		controls.findViewById(R.id.video_controls_play_pause).performClick();
		assertEquals(ShadowMediaPlayer.State.PAUSED, lastPlayer().getState());
		int paused = player.getProgress();
		// The 1000 ms idled before the tap have passed, so progress is at least 1000.
		assertTrue(paused >= 1000);
		idleFor(1000);
		// While paused, progress stays the same through another second.
		assertEquals(paused, player.getProgress());
		assertEquals(R.drawable.video_play, shadowOf(((ImageView) controls.findViewById(R.id.video_controls_play_pause)).getDrawable()).getCreatedFromResId());

		controls.findViewById(R.id.video_controls_play_pause).performClick();
		assertEquals(ShadowMediaPlayer.State.STARTED, lastPlayer().getState());
		// Idling 4000 ms passes the 4000 ms length, so playback ends: the view is READY, the
		// delegate is PAUSED, progress equals the length and the controls are hidden.
		idleFor(4000);
		assertEquals(CustomVideoView.State.READY, player.getState());
		assertEquals(IPlayable.PlayState.PAUSED, video.getPlayDelegate().getPlayState());
		assertEquals(4000, player.getProgress());
		assertFalse(controls.isShown());
		assertTrue(video.findViewById(R.id.videoView_interior).isShown());
	}

	@Test
	public void fullscreenVideoCarriesOnAndBackKeepsThePosition() throws Exception {
		VideoOverlayView video = playInlineVideo();
		CustomVideoView player = (CustomVideoView) video.findViewById(R.id.videoView);
		idleFor(1000);
		tap(video);
		video.findViewById(R.id.video_controls_fullscreen).performClick();
		// The fullscreen button only starts FullscreenVideoActivity; the test builds that activity
		// from the intent after pausing and stopping the viewer, as a device would.
		Intent intent = nextStarted();
		assertEquals(FullscreenVideoActivity.class.getName(), intent.getComponent().getClassName());

		viewerController.pause().stop();
		ActivityController<FullscreenVideoActivity> fullscreen = Robolectric.buildActivity(FullscreenVideoActivity.class, intent).setup();
		provideSurfaces(fullscreen.get().getWindow().getDecorView());
		idleFor(100);
		CustomVideoView fullscreenPlayer = (CustomVideoView) fullscreen.get().findViewById(R.id.fullscreen_videoView);
		assertEquals(CustomVideoView.State.PLAYING, fullscreenPlayer.getState());
		// The fullscreen player carries on from the inline position, so progress is at least 1000.
		assertTrue(fullscreenPlayer.getProgress() >= 1000);
		idleFor(1000);
		int left = fullscreenPlayer.getProgress();

		fullscreen.get().onBackPressed();
		fullscreen.pause().stop().destroy();
		// After back, the viewer is restarted and its video gets a surface again; its position
		// must lie in [left, left + 500).
		viewerController.restart().resume();
		provideSurfaces(video);
		idleFor(100);
		assertEquals(CustomVideoView.State.PLAYING, player.getState());
		assertTrue(player.getProgress() + " after " + left, player.getProgress() >= left && player.getProgress() < left + 500);
	}

	@Test
	public void playAndStopButtonsDriveTheOtherOverlays() throws Exception {
		// A cancelled action of a group must not end the process from a background thread.
		final List<Throwable> uncaught = new ArrayList<Throwable>();
		// Throwables from any thread are collected, and the list must still be empty after 200 ms
		// of real time.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
		openFolio();
		navTo("navto://media");
		VideoOverlayView video = overlay("media-video-inline");
		View caption = overlay("media-caption");
		View sequence = overlay("media-seq");
		waitUntilShown(caption, "media/capIdle.png");

		// The play button sets the caption to playing, runs the sequence to seq3.png and starts
		// the video.
		tap(overlay("media-play"));
		waitUntilShown(caption, "media/capPlaying.png");
		waitUntilShown(sequence, "media/seq3.png");
		provideSurfaces(video);
		idleFor(100);
		assertEquals(CustomVideoView.State.PLAYING, ((CustomVideoView) video.findViewById(R.id.videoView)).getState());

		// The stop button sets the caption back to idle and the sequence back to seq1.png, and
		// pauses the video.
		tap(overlay("media-stop"));
		waitUntilShown(caption, "media/capIdle.png");
		waitUntilShown(sequence, "media/seq1.png");
		assertEquals(IPlayable.PlayState.PAUSED, video.getPlayDelegate().getPlayState());
		runFor(200);
		assertEquals(new ArrayList<Throwable>(), uncaught);
	}

	@Test
	public void startActionsEndWithThePlayback() throws Exception {
		openFolio();
		navTo("navto://media");
		VideoOverlayView video = overlay("media-video-inline");
		StartOverlayAction start = new StartOverlayAction();
		OverlayRulesTest.Ending ending = OverlayRulesTest.run(video, start);
		provideSurfaces(video);
		idleFor(100);
		assertEquals(CustomVideoView.State.PLAYING, ((CustomVideoView) video.findViewById(R.id.videoView)).getState());
		// While the video plays, the action has not ended; it reports done once the 4000 ms length
		// has passed.
		assertNull(ending.how);
		idleFor(4000);
		assertEquals("done", ending.how);

		// An image sequence started to stop at its end is done on its last frame; a pause cancels a running one.
		View sequence = overlay("media-seq");
		// The same action object is reused with stopAtEnd set; after 1100 ms it is done and the
		// sequence shows seq4.png.
		start.stopAtEnd = true;
		ending = OverlayRulesTest.run(sequence, start);
		idleFor(1100);
		assertEquals("done", ending.how);
		assertEquals(assetColor("media/seq4.png"), shownColor(sequence));
		ending = OverlayRulesTest.run(sequence, new StartOverlayAction());
		idleFor(300);
		// A pause is done at once and cancels the start that was still running, 300 ms in.
		assertEquals("done", OverlayRulesTest.run(sequence, new PauseOverlayAction()).how);
		assertEquals("cancel", ending.how);
	}
}
