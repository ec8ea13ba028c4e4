/*
 * Hosts the reading view for one folio. onCreate resolves the folio from the intent extras, either
 * by id from the library model or by parsing a manifest from a given directory, and then requests
 * the folio's orientation. Only when no rotation is pending does it build the folio view
 * controller, wire the navigation signals and tap handling, and start a background lazy parse from
 * the current focus index. The parse operation is shared between the UI thread and the completion
 * handler under _folioParseOperationLock; it is cancelled on destroy, and a parse failure finishes
 * the activity with a toast. An orientation mismatch found in onResume or onConfigurationChanged
 * causes a deferred recreate, and onPause persists the folio in the background.
 */
package jp.co.sylalio.bepal.android.folioview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.sql.SQLException;

import javax.inject.Inject;

import jp.co.sylalio.bepal.android.MainApplication;
import jp.co.sylalio.bepal.android.R;
import jp.co.sylalio.bepal.android.content.ContentFactory;
import jp.co.sylalio.bepal.android.content.MediaPlaybackManager;
import jp.co.sylalio.bepal.android.content.RendererFactory;
import jp.co.sylalio.bepal.android.debug.log.DpsLog;
import jp.co.sylalio.bepal.android.debug.log.DpsLogCategory;
import jp.co.sylalio.bepal.android.foliomodel.SupportedOrientations;
import jp.co.sylalio.bepal.android.foliomodel.parser.FolioReaderException;
import jp.co.sylalio.bepal.android.foliomodel.parser.FolioXmlReader;
import jp.co.sylalio.bepal.android.folioview.controller.FolioViewController;
import jp.co.sylalio.bepal.android.folioview.controller.HudViewController;
import jp.co.sylalio.bepal.android.folioview.controller.NavigationController;
import jp.co.sylalio.bepal.android.folioview.controller.ViewControllerFactory;
import jp.co.sylalio.bepal.android.folioview.gesture.FolioViewGestureDetector;
import jp.co.sylalio.bepal.android.folioview.gesture.FolioViewGestureListener;
import jp.co.sylalio.bepal.android.folioview.model.FolioViewModel;
import jp.co.sylalio.bepal.android.folioview.view.FolioDrawerLayout;
import jp.co.sylalio.bepal.android.image.BitmapFactory;
import jp.co.sylalio.bepal.android.image.BitmapPool;
import jp.co.sylalio.bepal.android.library.model.LibraryModel;
import jp.co.sylalio.bepal.android.library.operation.FolioParse;
import jp.co.sylalio.bepal.android.library.operation.Operation;
import jp.co.sylalio.bepal.android.library.operation.OperationFactory;
import jp.co.sylalio.bepal.android.model.Article;
import jp.co.sylalio.bepal.android.model.ContentImpl;
import jp.co.sylalio.bepal.android.model.Folio;
import jp.co.sylalio.bepal.android.model.FolioPart;
import jp.co.sylalio.bepal.android.model.Orientation;
import jp.co.sylalio.bepal.android.model.ScrollPosition;
import jp.co.sylalio.bepal.android.pdf.PdfManager;
import jp.co.sylalio.bepal.android.persistence.PersistenceManager;
import jp.co.sylalio.bepal.android.signal.Signal;
import jp.co.sylalio.bepal.android.utils.DeviceUtils;
import jp.co.sylalio.bepal.android.utils.DpsActivity;
import jp.co.sylalio.bepal.android.utils.ModificationKey;
import jp.co.sylalio.bepal.android.utils.concurrent.BackgroundExecutor;
import jp.co.sylalio.bepal.android.utils.concurrent.ThreadUtils;

import static jp.co.sylalio.bepal.android.debug.log.DpsLogCategory.ACTIVITY;
import static jp.co.sylalio.bepal.android.debug.log.DpsLogCategory.FOLIO_CONTROLLER;
import static jp.co.sylalio.bepal.android.debug.log.DpsLogCategory.FOLIO_VIEW;
import static jp.co.sylalio.bepal.android.debug.log.DpsLogCategory.FOLIO_VIEWMODEL;

public class FolioActivity extends DpsActivity
{
	/**
	 * These fields are filled by the constructor's graph injection before onCreate runs. They are
	 * package-private so that the adapter can assign them directly.
	 */
	@Inject DeviceUtils _deviceUtils;
	@Inject NavigationController _navigationController;
	@Inject ContentFactory _contentFactory;
	@Inject FolioXmlReader _folioXmlReader;
	@Inject ViewControllerFactory _controllerFactory;
	@Inject LibraryModel _libraryModel;
	@Inject OperationFactory _operationFactory;
	@Inject BackgroundExecutor _executor;
	@Inject FolioViewModel _viewModel;
	@Inject RendererFactory _rendererFactory;
	@Inject BitmapFactory _bitmapFactory;
	@Inject BitmapPool _bitmapPool;
	@Inject PdfManager _pdfManager;
	@Inject MediaPlaybackManager _mediaPlaybackManager;
	@Inject PersistenceManager _persistenceManager;
	@Inject ThreadUtils _threadUtils;
	@Inject FolioViewGestureDetector _gestureDetector;
	@Inject FolioViewGestureListener _gestureListener;

	/**
	 * Stays null when onCreate finishes early or a rotation is pending; onCreateOptionsMenu and
	 * onDestroy check for that.
	 */
	private FolioViewController _folioViewController;
	/**
	 * Created whenever the folio is viewable, including when a rotation is pending, so onResume
	 * and the focus and menu paths can use it.
	 */
	private HudViewController _hudController;
	/**
	 * Holds the lazy parse in flight, or null. It is read and written only inside the lock because
	 * the completion handler can run off the UI thread.
	 */
	private FolioParse _folioParseOperation;
	private final Object _folioParseOperationLock = new Object();
	/**
	 * Added with addOnce for each started parse. It clears the tracked operation and reports any
	 * failure the operation recorded.
	 */
	private final Signal.Handler<Operation<FolioParse.Progress>> _folioParseHandler =
		new Signal.Handler<Operation<FolioParse.Progress>>()
		{
			@Override
			public void onDispatch(Operation<FolioParse.Progress> operation)
			{
				String folioId = null;
				synchronized (_folioParseOperationLock)
				{
					if (_folioParseOperation != null)
					{
						folioId = _folioParseOperation.getFolioId();
					}
					// Cleared even when already null, so a later onDestroy does not try to cancel
					// a parse that has already completed.
					_folioParseOperation = null;
				}

				DpsLog.d(FOLIO_VIEW, "Lazy parse of %s completed!",
					(folioId == null ? "<unknown>" : folioId));

				// If a Throwable was fielded, we'll communicate the issue to the user, the same
				// way as when the initial parse fails. We can do this regardless of state.
				Throwable throwable = operation.getThrowable();
				if (throwable != null)
				{
					postParseError(throwable);
				}
			}
		};
	/**
	 * Stays null until the options menu is created. The navigation handlers check for null before
	 * changing its visibility.
	 */
	private MenuItem _backButton = null;
	/**
	 * Set when the requested orientation differs from the current one; for example, PORTRAIT_ONLY
	 * while the device is in LANDSCAPE gives true. When true, onCreate sets the orientation
	 * request but skips building the view and starting the parse.
	 */
	private boolean _activityNeedsRotation = false;
	private FolioDrawerLayout _contentView = null;

	public FolioActivity()
	{
		// Injection happens here rather than in onCreate, so every @Inject field is set before any
		// lifecycle callback runs.
		MainApplication.getApplication().getApplicationGraph().inject(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Bundle args = getIntent().getExtras();
		// A missing or non-viewable folio sends control to the else branch, which finishes the
		// activity at once.
		final Folio folio = getFolioFromExtras(args);

		if ((folio != null) && (folio.isViewable())) {
			// Set first because getOrientationToRequest below is derived from the view model's
			// current folio.
			_viewModel.setCurrentFolio(folio);
			_hudController = _controllerFactory.createHudViewController(this, folio);
			_hudController.hideHud();

			// Check if the orientation would require a reset of the activity. If, following the
			// call to setRequestedOrientation below, we need a reset, make sure that we don't set
			// the folio and some of the other things we do in the else.
			SupportedOrientations requestedOrientations = _viewModel.getOrientationToRequest();
			// With NONE the activity finishes before the controller and parse exist, leaving
			// _folioViewController null.
			if (requestedOrientations == SupportedOrientations.NONE) {
				// This just means we are unsure what we should render this folio in. This is not
				// an urgent issue, but let's attempt to avoid rendering it if possible.
				DpsLog.toast(FOLIO_VIEW, getString(R.string.folio_error_message));
				finish();
			} else {
				Orientation currentOrientation = _deviceUtils.getCurrentOrientation();
				// Only the two single-orientation cases can require rotation. Any other value
				// leaves the flag false, so the view is built in the current orientation.
				if (requestedOrientations == SupportedOrientations.PORTRAIT_ONLY)
				{
					_activityNeedsRotation = currentOrientation == Orientation.LANDSCAPE;
				}
				else if (requestedOrientations == SupportedOrientations.LANDSCAPE_ONLY)
				{
					_activityNeedsRotation = currentOrientation == Orientation.PORTRAIT;
				}

				// Called on both paths, so the orientation request is made even when this instance
				// then skips its view setup.
				_deviceUtils.setRequestedOrientation(this, requestedOrientations, true);

				if(!_activityNeedsRotation)
				{
					// Makes the hardware volume keys adjust media volume while the folio is shown.
					setVolumeControlStream(AudioManager.STREAM_MUSIC);

					_navigationController.setCurrentFolio(folio);
					// These signals keep the menu's back button in step with the saved reading
					// positions; see the two handlers below.
					_navigationController.getNewPositionSavedSignal().add(_backStackSavedHandler);
					_navigationController.getNavigatedBackSignal().add(_navigatedBackHandler);

					_folioViewController = _controllerFactory.createFolioController(folio, this);
					_contentView = (FolioDrawerLayout) _folioViewController.getView();
					setContentView(_contentView);

					// Recorded so shouldRecreate can later compare it with the device orientation.
					_viewModel.setCurrentOrientation(currentOrientation);
					_gestureListener.setRoot(_contentView);
					// Handles single taps that no other handler consumed. It first hides the soft
					// keyboard and clears focus, then toggles the HUD. Double taps return false,
					// so they stay unhandled.
					_gestureListener.setUnhandledOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {
						@Override
						public boolean onSingleTapConfirmed(MotionEvent e) {
							boolean handledEvent = false;

							InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
							View focus = getCurrentFocus();
							if (focus != null) {
								imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
								focus.clearFocus();
							}

							if (_hudController != null) {
								if (_hudController.hudIsVisible()) {
									_hudController.hideHud();
								}
								else {
									_hudController.showHud();
								}

								handledEvent = true;
							}

							return handledEvent;
						}

						@Override
						public boolean onDoubleTap(MotionEvent e) {
							return false;
						}

						@Override
						public boolean onDoubleTapEvent(MotionEvent e) {
							return false;
						}
					});

					String folioId = folio.getId();
					int cfi;
					// The start index is the saved focus position if there is one, otherwise the
					// first article in reading order. For a right-bound folio that is the last
					// index: 12 articles give 11, and an empty list gives -1.
					if (!folio.getScrollPosition().equals(ScrollPosition.BEGINNING))
					{
						cfi = folio.getScrollPosition().getFocusIndex();
					}
					else
					{
						cfi = folio.isRightBinding() ? folio.getArticles().size() - 1 : 0;
					}

					// Any earlier parse is cancelled and replaced, so at most one parse is
					// tracked.
					synchronized (_folioParseOperationLock)
					{
						if (_folioParseOperation != null)
						{
							_folioParseOperation.cancel();
							_folioParseOperation = null;
						}

						_folioParseOperation = _operationFactory.createFolioParse(folio, cfi);
						// addOnce means the handler fires for this operation's completion only.
						_folioParseOperation.getWorkDoneSignal().addOnce(_folioParseHandler);

						DpsLog.d(FOLIO_VIEW, "Kicking off lazy parse of %s...", folioId);
						try
						{
							// The parse runs on the injected background executor. A
							// DoubleStartException is logged and onCreate continues, leaving the
							// operation tracked.
							_folioParseOperation.start(_executor);
						}
						catch (Operation.DoubleStartException e)
						{
							// This is exceptional, but not fatal.
							DpsLog.e(FOLIO_VIEW, e);
						}
					}
				}
			}
		}
		else
		{
			DpsLog.e(FOLIO_VIEW, "Failed to load a folio from the Activity extras");
			finish();
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// The HUD starts hidden each time the activity comes back to the foreground.
		_hudController.hideHud();

		// When rotating while the screen is off the activity.onConfigurationChanged method is not called.
		// To detect the need for possible orientation change onResume is called, and check if orientation of FolioController matches current
		// Device orientation, if not recreate the activity
		if (shouldRecreate())
		{
			recreateActivity();
		}
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		return _gestureDetector.onTouchEvent(event);
	}

	/**
	 * Returns null on any failure. A folioId extra takes precedence and is looked up in the
	 * library. Otherwise folio_dir (a Uri or any object turned into a string), an optional
	 * folio_scheme that defaults to file, and an optional folio_manifest that defaults to
	 * Folio.xml locate a manifest that is parsed directly. The do/while(false) block lets each
	 * failure break out to the single return.
	 */
	private Folio getFolioFromExtras(Bundle extras)
	{
		Folio folio = null;
		do // once
		{
			if (extras == null)
			{
				// Arguments are required to start the activity
				DpsLog.e(FOLIO_CONTROLLER, "Bundle extras are null. Arguments are required to start the folio activity");
				break;
			}
			String folioId = extras.getString("folioId");
			if (folioId != null)
			{
				// Yields null if the library has no folio with that id.
				folio = _libraryModel.getFolios().get(folioId);
			}
			else
			{
				Object folioRoot = extras.get("folio_dir");
				if (folioRoot == null)
				{
					DpsLog.e(FOLIO_CONTROLLER, "Folio root directory was null");
					break;
				}
				Object fileScheme = extras.get("folio_scheme");
				// Non-string values are replaced by the defaults, the same as when the key is
				// absent.
				if (!(fileScheme instanceof String))
				{
					fileScheme = "file";
				}
				Object folioManifest = extras.get("folio_manifest");
				if (!(folioManifest instanceof String))
				{
					folioManifest = "Folio.xml";
				}
				Uri rootUri = (
					folioRoot instanceof Uri ?
						(Uri) folioRoot :
						Uri.parse(fileScheme + "://" + folioRoot.toString()));
				Uri manifestUri = Uri.withAppendedPath(rootUri, (String)folioManifest);
				Context context = getApplicationContext();
				try
				{
					InputStream is = context.getContentResolver().openInputStream(manifestUri);
					try
					{
						folio = _folioXmlReader.readTopLevelFolioXml(is, rootUri);
						// this is pretty hacky
						try
						{
							// ContentImpl's modificationKey field is read by reflection, and that
							// key is passed to the setters. The parsed folio is then marked
							// installed and viewable, and each of its parts is marked installed.
							Field declaredField = ContentImpl.class.getDeclaredField("modificationKey");
							declaredField.setAccessible(true);
							ModificationKey modKey = (ModificationKey) declaredField.get(folio);
							folio.setInstalled(modKey, true);
							folio.setViewable(modKey, true);

							for (String partId : folio.getPartsMap().keySet())
							{
								FolioPart part = folio.getPartsMap().get(partId);
								part.setInstalled(modKey, true);
							}
						}
						catch (Exception e)
						{
							// Any reflection or marking failure discards the parsed folio, so the
							// caller receives null.
							DpsLog.e(FOLIO_VIEW, e);
							folio = null;
						}
					}
					catch (FolioReaderException e)
					{
						// TODO: show the user an error message?
						break;
					}
				}
				catch (FileNotFoundException e)
				{
					DpsLog.e(FOLIO_VIEW, e);
					// An unreadable manifest Uri ends resolution with null.
					break;
				}
			}
		}
		while (false); // once
		return folio;
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);

		// Fullscreen is reapplied on regaining focus, but only while the HUD is hidden.
		if(hasFocus && !_hudController.hudIsVisible())
		{
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// The folio is captured here so that onDestroy clearing the view model does not affect the
		// pending write. persist runs on the executor to keep the database off the UI thread; a
		// SQLException is logged and dropped.
		final Folio folio = _viewModel.getCurrentFolio();
		if(folio != null)
		{
			_executor.execute(new Runnable()
			{
				@Override
				public void run()
				{
					DpsLog.d(FOLIO_VIEWMODEL, "Persisting folio model for folio view: id = %s", folio.getId());

					try
					{
						folio.persist();
					}
					catch(SQLException e)
					{
						DpsLog.e(DpsLogCategory.DATABASE, e);
					}
				}
			});
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		// Cleanup runs only for a real finish or a configuration change. The parse is cancelled
		// under the lock, the controller is destroyed, and shared renderer and bitmap resources
		// are released.
		if(isFinishing() || isChangingConfigurations())
		{
			// The Folio view is being finished or screen rotation has occurred.
			synchronized (_folioParseOperationLock)
			{
				if (_folioParseOperation != null)
				{
					_folioParseOperation.cancel();
					_folioParseOperation = null;
				}
			}
			if (_folioViewController != null)
			{
				_folioViewController.onDestroy();
				_folioViewController = null;
			}
			_rendererFactory.releaseResources();
			_bitmapFactory.releaseResources(false);
			// Clearing the folio and orientation lets the next onCreate start fresh. After this,
			// shouldRecreate sees a null folio orientation.
			_viewModel.setCurrentFolio(null);
			_viewModel.setCurrentOrientation(null);
		}
	}

	/**
	 * The menu is created only when the folio view controller exists. The about item is removed,
	 * and the back button starts visible only if a previous reading position exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// We don't want to show the menu if the controller failed to get created.
		if (_folioViewController != null)
		{
			// Inflate the menu; this adds items to the action bar if it is present.
			getMenuInflater().inflate(R.menu.folio_view, menu);

			menu.removeItem(R.id.about);

			_backButton = menu.findItem(R.id.back_button);
			_backButton.setVisible(_navigationController.canGoToPreviousReadingPosition());
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handled items return true; anything else goes to the superclass.
		switch(item.getItemId()) {
			case R.id.back_button:
				_navigationController.goToLastSavedPosition();
				break;

			case R.id.toc:
				toggleToc();
				break;

			case R.id.about:
				showAboutDialog();
				break;

			case android.R.id.home:
				// Trigger back navigation when tapping on the app icon in the ActionBar.
				_navigationController.gotoLibrary();
				break;

			default:
				return super.onOptionsItemSelected(item);
		}

		return true;
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		DpsLog.d(ACTIVITY, "%s@%s - onNewIntent()", this.getClass().getSimpleName(),
				Integer.toHexString(this.hashCode()));

		Bundle extras = intent.getExtras();
		final Folio newFolio = getFolioFromExtras(extras);
		// Because && binds tighter than ||, the activity recreates when a different folio resolved
		// or when isResetActivity is set, even if resolution failed. setIntent comes first so that
		// the recreated onCreate reads the new extras.
		boolean isResettingActivity = extras != null && extras.getBoolean("isResetActivity");
		if ((newFolio != null) && (newFolio != _viewModel.getCurrentFolio()) || isResettingActivity)
		{
			setIntent(intent);
			recreate();
		}
	}

	/**
	 * Shows the back button once a position is saved. The signal may fire off the UI thread, so
	 * the menu change is posted to the UI thread.
	 */
	private final Signal.Handler<Void> _backStackSavedHandler = new Signal.Handler<Void>() {
		@Override
		public void onDispatch(Void v) {
			_threadUtils.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if ((_backButton != null) &&
						!_backButton.isVisible()) {
						_backButton.setVisible(true);
					}
				}
			});
		}
	};

	/**
	 * After navigating back, the back button is hidden if no earlier position remains, and the HUD
	 * timer is restarted. Both steps run on the UI thread.
	 */
	private final Signal.Handler<Void> _navigatedBackHandler = new Signal.Handler<Void>() {
		@Override
		public void onDispatch(Void v) {
			_threadUtils.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if ((_backButton != null) && !_navigationController.canGoToPreviousReadingPosition()) {
						_backButton.setVisible(false);
					}

					_hudController.startHudTimer();
				}
			});
		}
	};

	/**
	 * Called from the parse completion handler, possibly off the UI thread, so the toast and
	 * finish are posted. Only a generic message is shown; the throwable is not displayed.
	 */
	private void postParseError(Throwable throwable)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				DpsLog.toast(FOLIO_VIEW, getString(R.string.folio_error_message));
				finish();
			}
		});
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		DpsLog.d(ACTIVITY, "%s@%s - onConfigurationChanged()", this.getClass().getSimpleName(),
				Integer.toHexString(this.hashCode()));

		super.onConfigurationChanged(newConfig);

		//If the screen is turned off, onConfig change will never be called, onResume is implemented to handle this if screen is off.
		if(shouldRecreate())
		{
			recreateActivity();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;

		// The hardware menu key opens or closes the table of contents instead of the options menu.
		if(keyCode == KeyEvent.KEYCODE_MENU) {
			toggleToc();
			result = true;
		}
		else {
			result = super.onKeyDown(keyCode, event);
		}

		return result;
	}

	/**
	 * The table of contents is the left drawer of the content view. The HUD is hidden whether or
	 * not the view exists.
	 */
	private void toggleToc() {
		if(_contentView != null) {
			if(_contentView.isDrawerOpen(Gravity.LEFT)) {
				_contentView.closeDrawer(Gravity.LEFT);
			}
			else {
				_contentView.openDrawer(Gravity.LEFT);
			}
		}

		_hudController.hideHud();
	}

	/**
	 * Shows the folio's storage id and the id of the article at the saved focus index. The dialog
	 * is attached to the application's current activity, not necessarily this one.
	 */
	private void showAboutDialog()
	{
		// Currently only creating about dialogs for content and folios since only they have persistent IDs that can help identify them.
		// We'll have to consider how widgets and reader elements should be identified.

		Folio folio = _viewModel.getCurrentFolio();
		if (folio != null)
		{
			StringBuilder sb = new StringBuilder();

			sb.append("Folio ID: ");
			sb.append(folio.getLocalStorageId());
			sb.append("\n");

			ScrollPosition position = folio.getScrollPosition();
			int focusIndex = position.getFocusIndex();
			Article article = folio.getArticles().get(focusIndex);
			sb.append("Article ID: ");
			sb.append(article.getLocalStorageId());

			Activity currentActivity = MainApplication.getCurrentActivity();
			if (currentActivity != null)
			{
				new AlertDialog.Builder(currentActivity).setMessage(sb.toString()).setPositiveButton(R.string.about_dialog_ok_button, null).show();
			}
			else
			{
				DpsLog.e(ACTIVITY, "Cannot show about dialog because the currentActivity is null");
			}
		}
	}

	/**
	 * Returns true if the orientation of the current folio being displayed and the device orientation match
	 */
	private boolean isDisplayedFolioOrientationMatchDeviceOrientation()
	{
		// After onDestroy sets this to null, any non-null device orientation counts as a mismatch.
		Orientation displayedFolioOrientation = _viewModel.getCurrentOrientation();
		Orientation deviceOrientation = _deviceUtils.getCurrentOrientation();

		return (deviceOrientation == displayedFolioOrientation);
	}

	private boolean shouldRecreate()
	{
		// Requiring the screen to be on means a rotation while the screen is off is left for
		// onResume to detect later.
		PowerManager powerManager = (PowerManager) this.getSystemService(Activity.POWER_SERVICE);
		boolean isScreenOn = powerManager.isScreenOn();

		return isScreenOn && !isDisplayedFolioOrientationMatchDeviceOrientation();
	}

	/**
	 * Defers recreate through postOnUiThread instead of calling it inline, so the lifecycle
	 * callback that asked for it returns first.
	 */
	private void recreateActivity()
	{
		// Recreate on a later pass of the UI thread's loop.
		_threadUtils.postOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				recreate();
			}
		}, 1, false);
	}
}
