/*
 * Shows the library as a grid of covers and drives library updates, sign-in and sign-out,
 * subscription and settings from the action bar menu. The constructor fills the injected services
 * from the application graph; onCreate subscribes handlers to model, network and authentication
 * signals, and onDestroy removes them. When the model reports a new update, sign-out or subscribe
 * operation, the progress bar appears and a one-shot handler hides it when the work is done.
 * Completed sign-in and subscribe operations start another update. updateLibrary either starts a
 * model update directly or, with an empty library on a metered network, asks the user first.
 */
package jp.co.sylalio.bepal.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.SearchView;

import com.adobe.widget.ProgressBar;
import com.google.common.base.Strings;

import java.util.List;

import javax.inject.Inject;

import jp.co.sylalio.bepal.android.analytics.TrackerServiceUtils;
import jp.co.sylalio.bepal.android.auth.AuthenticationProvider;
import jp.co.sylalio.bepal.android.auth.ISignInHandler;
import jp.co.sylalio.bepal.android.configuration.SettingsService;
import jp.co.sylalio.bepal.android.debug.log.DpsLog;
import jp.co.sylalio.bepal.android.debug.log.DpsLogCategory;
import jp.co.sylalio.bepal.android.foliomodel.parser.OverlayType;
import jp.co.sylalio.bepal.android.image.BitmapFactory;
import jp.co.sylalio.bepal.android.library.CoverAdapter;
import jp.co.sylalio.bepal.android.library.CoverGridView;
import jp.co.sylalio.bepal.android.library.LibraryInfoView;
import jp.co.sylalio.bepal.android.library.PreviewCachingStrategy;
import jp.co.sylalio.bepal.android.library.PreviewCachingStrategyFactory;
import jp.co.sylalio.bepal.android.library.model.LibraryModel;
import jp.co.sylalio.bepal.android.library.model.LibraryViewModel;
import jp.co.sylalio.bepal.android.library.operation.LibraryUpdate;
import jp.co.sylalio.bepal.android.library.operation.Operation;
import jp.co.sylalio.bepal.android.library.operation.OperationState;
import jp.co.sylalio.bepal.android.library.operation.SignIn;
import jp.co.sylalio.bepal.android.library.operation.SignOut;
import jp.co.sylalio.bepal.android.library.operation.Subscribe;
import jp.co.sylalio.bepal.android.library.operation.exceptions.DistributionException;
import jp.co.sylalio.bepal.android.library.operation.exceptions.PurchasingException;
import jp.co.sylalio.bepal.android.library.preview.FolioPreviewProvider;
import jp.co.sylalio.bepal.android.library.settings.SettingsActivity;
import jp.co.sylalio.bepal.android.model.PropertyChange;
import jp.co.sylalio.bepal.android.placeholder.SdcardBrowserActivity;
import jp.co.sylalio.bepal.android.purchasing.PurchasingService;
import jp.co.sylalio.bepal.android.purchasing.PurchasingServiceFactory;
import jp.co.sylalio.bepal.android.signal.Signal;
import jp.co.sylalio.bepal.android.utils.AlertUtils;
import jp.co.sylalio.bepal.android.utils.DeviceUtils;
import jp.co.sylalio.bepal.android.utils.ExternalIntentHandler;
import jp.co.sylalio.bepal.android.utils.NetworkUtils;
import jp.co.sylalio.bepal.android.utils.PdfUtils;
import jp.co.sylalio.bepal.android.utils.PreferencesService;
import jp.co.sylalio.bepal.android.utils.UriUtils;
import jp.co.sylalio.bepal.android.utils.concurrent.BackgroundExecutor;
import jp.co.sylalio.bepal.android.utils.concurrent.ThreadUtils;

public class NativeLibraryFragment extends Fragment implements ISignInHandler {

	/**
	 * Its adapter is set in onCreateView, and the caching strategy is attached to it in onStart.
	 */
	private CoverGridView _gridView;
	/**
	 * Created in each onStart and registered as both data set observer and scroll listener. It is
	 * null from onStop until the next onStart.
	 */
	private PreviewCachingStrategy _cachingStrategy = null;
	/**
	 * Set to true on every onStart and cleared only when a LibraryUpdate completes. While it is
	 * true, each network reconnect tries another update.
	 */
	private boolean _libraryUpdateNeeded = true;
	/**
	 * Becomes true after the first onCreateOptionsMenu. Until then workaroundMenuPrerendering does
	 * nothing, so no invalidation is requested before a menu exists.
	 */
	private boolean _optionsMenuCreated = false;
	/**
	 * Holds the metered-network prompt while it is shown, which keeps updateLibrary from opening a
	 * second one. Every dialog button and onStop set it back to null.
	 */
	private AlertDialog _meteredAlertDialog = null;
	/**
	 * Inflated only when isAdobeContentViewer is true and otherwise null. setupLibraryInfoView
	 * repeats the same check before touching it.
	 */
	private LibraryInfoView _libraryInfoView;

	/**
	 * The injected fields are package-visible because the inject adapter assigns them directly.
	 * They are filled in the constructor, before any lifecycle callback runs.
	 */
	@Inject LibraryViewModel _libraryViewModel;

	@Inject LibraryModel _libraryModel;
	@Inject AlertUtils _alertUtils;
	@Inject AuthenticationProvider _authenticationProvider;
	@Inject BackgroundExecutor _executor;
	@Inject BitmapFactory _bitmapFactory;
	@Inject DeviceUtils _deviceUtils;
	@Inject ExternalIntentHandler _externalIntentHandler;
	@Inject FolioPreviewProvider _previewProvider;
	@Inject NetworkUtils _networkUtils;
	@Inject PreferencesService _preferencesService;
	@Inject PreviewCachingStrategyFactory _cachingStrategyFactory;
	@Inject PurchasingServiceFactory _purchasingServiceFactory;
	@Inject SettingsService _settingsService;
	@Inject ThreadUtils _threadUtils;
	@Inject TrackerServiceUtils _trackerServiceUtils;

	/**
	 * _searchView and _searchItem are only set through setupSearchView, which runs only when
	 * _folioFilterOn is true.
	 */
	private SearchView _searchView;
	private MenuItem _searchItem;
	private ProgressBar _progressBar;
	
	/**
	 * The constructor sets this to false, so onCreateOptionsMenu removes the search item.
	 */
	private final boolean _folioFilterOn;
	
	// ============================================================================================
	// private final listeners

	private final Signal.Handler<List<PropertyChange<LibraryModel>>> _libraryChangeHandler = new Signal.Handler<List<PropertyChange<LibraryModel>>>() {
		// A single dispatch can carry several property changes, and each one is examined.
		@Override
		public void onDispatch(List<PropertyChange<LibraryModel>> propertyChanges) {
			for (PropertyChange<LibraryModel> propertyChange : propertyChanges) {

				// The operation is read from the model itself, not from the change entry. When the
				// operation has been cleared to null, none of the instanceof checks below match.
				if (propertyChange.getPropertyName().equals("currentStateChangingOperation")) {

					Operation currentStateChangingOperation = _libraryModel
							.getCurrentStateChangingOperation();
					
					// Sign-in is left out of this list. Its completion is handled by
					// _signInFinishedHandler, attached in signIn.
					if (   currentStateChangingOperation instanceof LibraryUpdate
						|| currentStateChangingOperation instanceof SignOut
						|| currentStateChangingOperation instanceof Subscribe) {
						
						// addOnce means the handler runs for this operation only, so the next
						// operation has to attach it again.
						currentStateChangingOperation.getWorkDoneSignal().addOnce(
								_libraryOperationDoneHandler);
						
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								_progressBar.setVisibility(View.VISIBLE);
							}

						});
					}
					
					// A Subscribe gets a second one-shot handler on the same signal so that
					// purchasing errors can be shown.
					if (currentStateChangingOperation instanceof Subscribe) {
						((Subscribe)currentStateChangingOperation)
								.getWorkDoneSignal().addOnce(_subscribeExceptionHandler);
					}
				}
				
				// A subscription change makes the menu prepare again, which hides or shows the
				// subscription item.
				if (propertyChange.getPropertyName().equals("isCurrentlySubscribed")) {
					workaroundMenuPrerendering();
				}
			}
		}
	};
	
	/**
	 * Only a PurchasingException produces an alert. Success and any other failure are ignored
	 * here.
	 */
	private final Signal.Handler<Operation<Void>> _subscribeExceptionHandler = new Signal.Handler<Operation<Void>>() {

		@Override
		public void onDispatch(Operation<Void> operation) {
			
			Throwable exception = operation.getThrowable();
			
			if (exception instanceof PurchasingException) {
				// alert shows nothing when the id is 0.
				alert(((PurchasingException)exception).getAlertMessageId());
			} 
		}
	};


	private final Signal.Handler<NetworkInfo> _networkChangeHandler = new Signal.Handler<NetworkInfo>() {
		@Override
		public void onDispatch(NetworkInfo param) {

			// A null NetworkInfo or a disconnected state is ignored. An update that already
			// completed since the last onStart is not repeated.
			if (_libraryUpdateNeeded && param != null && param.isConnected()) {
				// Starts no update while another state-changing operation is running.
				if (_libraryModel.getCurrentStateChangingOperation() == null) {
					updateLibrary();
				}
			}
		}
	};

	private final Signal.Handler<Operation<Void>> _libraryOperationDoneHandler = new Signal.Handler<Operation<Void>>() {
		
		@Override
		public void onDispatch(Operation<Void> libraryOperation) {
			// Only a LibraryUpdate changes _libraryUpdateNeeded. Sign-out and subscribe only reach
			// the UI refresh below.
			if (libraryOperation instanceof LibraryUpdate) {
				if (libraryOperation.getState() == OperationState.COMPLETED) {
					_libraryUpdateNeeded = false;
				} else {
					Throwable throwable = libraryOperation.getThrowable();
					if (throwable instanceof DistributionException) {
						// An invalid ticket from the distribution service signs the user out, and
						// that sign-out runs through the same handlers again.
						if (((DistributionException)throwable).getErrorCode() == ViewerExceptionCode.INVALID_TICKET) {
							// An invalid ticket ends the current session
							_libraryModel.signOut();
						}
					}
				}
			}

			// The progress bar is hidden whatever the operation's type or final state, and the
			// info view is re-evaluated.
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					_progressBar.setVisibility(View.INVISIBLE);
					setupLibraryInfoView();
				}
			});
		}
	};
	
	/**
	 * A sign-in or sign-out changes the menu's sign-in label and can change whether the
	 * empty-library info view is shown.
	 */
	private Signal.Handler<Boolean> _authChangeHandler = new Signal.Handler<Boolean>() {
		@Override
		public void onDispatch(Boolean param) {
			workaroundMenuPrerendering();
			
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					setupLibraryInfoView();
				}
			});
		}
	};

	/**
	 * Registered on the same model signal as _libraryChangeHandler. It is added in onCreate and
	 * removed in onDestroy like the others.
	 */
	private Signal.Handler<List<PropertyChange<LibraryModel>>> _subscribedChangeHandler = new Signal.Handler<List<PropertyChange<LibraryModel>>>() {
		@Override
		public void onDispatch(List<PropertyChange<LibraryModel>> propertyChanges) {
			for (PropertyChange<LibraryModel> propertyChange : propertyChanges) {

				if (propertyChange.getPropertyName().equals("isCurrentlySubscribed")) {
					workaroundMenuPrerendering();
				}
			}
		}
	};

	/**
	 * Attached to a sign-in operation's removed signal. Only a COMPLETED sign-in leads to a
	 * library update.
	 */
	private Signal.Handler<Operation<Void>> _signInFinishedHandler = new Signal.Handler<Operation<Void>>() {

		@Override
		public void onDispatch(Operation<Void> signInOperation) {
			if (OperationState.COMPLETED.equals(signInOperation.getState())) {
				updateLibrary();

			}
		}
	};

	/**
	 * Same rule as for sign-in: only a subscribe operation that ends COMPLETED triggers a library
	 * update.
	 */
	private Signal.Handler<Operation<Void>> _subscribeFinishedHandler = new Signal.Handler<Operation<Void>>() {

		@Override
		public void onDispatch(Operation<Void> signInOperation) {
			if (OperationState.COMPLETED.equals(signInOperation.getState())) {
				updateLibrary();

			}
		}
	};

	// ============================================================================================
	// Life cycle callbacks

	/**
	 * Constructor
	 */
	public NativeLibraryFragment() {
		// Injection happens here, so every injected field is set before onCreate and the other
		// callbacks use it.
		MainApplication.getApplication().getApplicationGraph().inject(this);
		
		// A retained fragment survives activity recreation. onCreate and onDestroy, and with them
		// the handler registrations, then run once per fragment rather than once per activity.
		setRetainInstance(true);
		
		_folioFilterOn = false;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		// Without this call the menu callbacks below are never invoked.
		setHasOptionsMenu(true);

		// Each add here has a matching remove in onDestroy. An unmatched add would leave the model
		// holding this fragment.
		_libraryModel.getChangedSignal().add(_libraryChangeHandler);	
		_networkUtils.getNetworkChangedSignal().add(_networkChangeHandler);

		_authenticationProvider.getAuthenticationChangedSignal().add(_authChangeHandler);
		_libraryModel.getChangedSignal().add(_subscribedChangeHandler);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// The view is inflated unattached. The container adds it itself.
		View view = inflater.inflate(R.layout.fragment_native_library, container, false);

		_progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
		_progressBar.setIndeterminate(true);
		
		_gridView = (CoverGridView) view.findViewById(R.id.cover_grid);
		
		// The info view is inflated into the grid's container so that it sits over the grid.
		// setupLibraryInfoView sets its first visibility.
		if (_settingsService.isAdobeContentViewer()) {
			inflater.inflate(R.layout.empty_library_info, (FrameLayout)view.findViewById(R.id.cover_grid_container));
			_libraryInfoView = (LibraryInfoView)view.findViewById(R.id.library_info_view);
			_libraryInfoView.setOnLinkClickListener(_onLinkClickListener);
			setupLibraryInfoView();
		}
		
		// The adapter starts from the folios the view model currently holds. The asynchronous call
		// that follows refreshes that list afterwards.
		CoverAdapter adapter =  new CoverAdapter(
			getActivity(),
			_libraryViewModel,
			_previewProvider,
			_libraryViewModel.getDisplayableFolios());
		
		_libraryViewModel.updateDisplayableFoliosAsync();
		_gridView.setAdapter(adapter);

		return view;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onDestroy() {
		
		super.onDestroy();
		
		_libraryModel.getChangedSignal().remove(_libraryChangeHandler);
		_networkUtils.getNetworkChangedSignal().remove(_networkChangeHandler);
		
		_authenticationProvider.getAuthenticationChangedSignal().remove(_authChangeHandler);
		_libraryModel.getChangedSignal().remove(_subscribedChangeHandler);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onStart() {
		
		super.onStart();
		
		// Re-arming the flag on each start means a reconnect after returning to the app retries
		// the update.
		_libraryUpdateNeeded = true;
		// The strategy is built for _gridView, which onCreateView sets before onStart runs.
		_cachingStrategy = _cachingStrategyFactory.create(_gridView);
		_gridView.getAdapter().registerDataSetObserver(_cachingStrategy);
		_gridView.setOnScrollListener(_cachingStrategy);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onResume() {
		
		super.onResume();
		
		// A null setting counts as disabled. The prompt is shown only when the user has not yet
		// answered, which means the stored preference is null.
		Boolean isOptInDialogEnabled = _settingsService.getBoolean("Analytics/ShowOptInDialog");
		
		if (isOptInDialogEnabled != null && isOptInDialogEnabled) {
		
			Boolean usageTrackerEnabledFlag = _preferencesService.getBoolean(2131296256);
			
			if (usageTrackerEnabledFlag == null) {
				_trackerServiceUtils.showEnableUsageTrackerPrompt(getActivity());
			}
		}
		
		// An update is requested on every resume, through the metered-network check.
		updateLibrary();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onStop() {
		
		super.onStop();
		
		// The same instance registered in onStart is unregistered before the field is cleared.
		_gridView.getAdapter().unregisterDataSetObserver(_cachingStrategy);
		_gridView.setOnScrollListener(null);
		_cachingStrategy = null;
		
		// onResume calls updateLibrary, which shows the prompt again if it is still needed.
		if (_meteredAlertDialog != null) {
			_meteredAlertDialog.dismiss();
			_meteredAlertDialog = null;
		}
		
		// Frees the preview cache and bitmap memory while the fragment is not visible.
		_previewProvider.stopCachingAndClearMemoryCache();
		_bitmapFactory.releaseResources(false);
	}

	// ============================================================================================
	// ActionBar Menu callbacks

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		super.onCreateOptionsMenu(menu, inflater);

		// Inflate the menu; this adds items to the action bar if it is present.
		inflater.inflate(R.menu.library_menu, menu);

		// Sign-in is removed when there is no integrator id but an account id is set.
		if (Strings.isNullOrEmpty(_settingsService.getString("IntegratorId"))
			&& !Strings.isNullOrEmpty(_settingsService.getString("AccountId"))) {
			menu.removeItem(R.id.sign_in);
		}
		
		// Without a default subscription product id the subscription item cannot work, so it is
		// removed.
		if (Strings.isNullOrEmpty(_settingsService.getString("Marketplace/Amazon/DefaultSubscription"))) {
			menu.removeItem(R.id.subscription);
		}

		String privacyPolicyUrl = _settingsService.getString("PrivacyPolicyUrl");
		
		// The privacy policy item is removed when the URL is invalid or when it points to a file.
		if (!UriUtils.isUriValid(privacyPolicyUrl) || UriUtils.isFileUriValid(privacyPolicyUrl)) {
			menu.removeItem(R.id.privacy_policy);
		}
		
		// These three items are always removed here. onOptionsItemSelected still has branches for
		// them.
		menu.removeItem(R.id.download_local_pdf);
		menu.removeItem(R.id.update_library);
		menu.removeItem(R.id.debug_timer);

		if (_folioFilterOn) {
			_searchItem = menu.findItem(R.id.folio_search);
			setupSearchView();
		} else {
			menu.removeItem(R.id.folio_search);
		}
		
		// From here on workaroundMenuPrerendering may invalidate the menu.
		_optionsMenuCreated = true;
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {

		super.onPrepareOptionsMenu(menu);
		
		// Returns null when onCreateOptionsMenu removed the item.
		MenuItem authMenuItem = menu.findItem(R.id.sign_in);

		if (authMenuItem != null) {
			
			// The label follows the current sign-in state. Auth changes invalidate the menu so
			// this method runs again.
			if (_libraryModel.isSignedIn()) {
				authMenuItem.setTitle(getResources().getString(R.string.lbl_sign_out));
			} else {
				authMenuItem.setTitle(getResources().getString(R.string.lbl_sign_in));
			}
		}
		
		MenuItem subscriptionItem = menu.findItem(R.id.subscription);
		
		if (subscriptionItem != null) {
			
			// The subscription item is hidden while a subscription is active.
			if (_libraryModel.isCurrentlySubscribed()) {
				subscriptionItem.setVisible(false);
			} else {
				subscriptionItem.setVisible(true);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		if (item.getItemId() == R.id.sign_in) {
			
			// The same item toggles between sign-out and showing sign-in.
			if (_libraryModel.isSignedIn()) {
				_libraryModel.signOut();
			} else {
				showAuthentication();
			}
		
		} else if (item.getItemId() == R.id.subscription) {
			
			showSubscription();
		
		} else if (item.getItemId() == R.id.privacy_policy) {
			
			Uri uri = Uri.parse(_settingsService.getString("PrivacyPolicyUrl"));

			_externalIntentHandler.handleUriWithAnalytics(uri, null, OverlayType.APPLICATION);
			
		} else if (item.getItemId() == R.id.about) {
			
			showAboutDialog();

		} else if (item.getItemId() == R.id.download_local_pdf) {
			
			Intent intent = new Intent(getActivity(), SdcardBrowserActivity.class);
			startActivityForResult(intent, 0);

		} else if (item.getItemId() == R.id.update_library) {
			
			updateLibrary();

		} else if (item.getItemId() == R.id.debug_timer) {
			
			// Flips a static flag in PdfUtils, so the change affects all rendering, not just this
			// fragment.
			PdfUtils.engraveRenderedDuration = !PdfUtils.engraveRenderedDuration;

		} else if (item.getItemId() == R.id.settings) {
			
			Intent intent = new Intent(getActivity(), SettingsActivity.class);

			// Brings an existing SettingsActivity to the front instead of stacking a new one.
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			
			startActivityForResult(intent, 0);
		}
		
		// Handled items still return whatever the superclass returns.
		return super.onOptionsItemSelected(item);
	}

	public void showAuthentication() {
		
		// Does nothing when the host is not a LibraryActivity.
		if (getActivity() instanceof LibraryActivity) {
			((LibraryActivity) getActivity()).showAuthentication();
		}
	}

	public void showSubscription() {
		// The host is read and cast on the calling thread, so the background task never calls
		// getActivity. A host that is not a LibraryActivity throws ClassCastException here.
		final LibraryActivity activity = ((LibraryActivity)getActivity());
		
		// purchase returns its response synchronously, so the whole purchase runs on the
		// background executor.
		_executor.execute(new Runnable() {
		
			@Override
			public void run() {
				
				try {
					String productId = _settingsService.getString("Marketplace/Amazon/DefaultSubscription");
					PurchasingService.PurchaseResponse purchaseResponse = _purchasingServiceFactory.getPurchasingService().purchase(activity, productId, "");
					
					// ERROR is logged as cancelled or failed. Any other response goes on to start
					// a Subscribe operation.
					if (purchaseResponse.response == PurchasingService.Response.ERROR) {
						DpsLog.i(DpsLogCategory.PURCHASING, "Subscription dialog cancelled or failed.");
					} else {
						subscribe(productId, purchaseResponse);
					}
				} catch (Exception e) {
					DpsLog.i(DpsLogCategory.PURCHASING, e,
						"[%s] Something went wrong while purchasing a subscription %s",
						_settingsService.getString("Marketplace/Amazon/DefaultSubscription"));
				}
			}
		});
	}

	private void showAboutDialog() {

		// The message is the app name, a blank line, the version, and for the content viewer the
		// asset build version. With an empty client version, for example, the version part becomes
		// "v" followed by the compact viewer version.
		String message = "";

		message += getResources().getString(R.string.app_name) + "\n\n";

		String clientVersion = _deviceUtils.getClientVersion();
		
		if (!clientVersion.isEmpty()) {
			
			message += clientVersion;
			
		} else {
			message += "v" + MainApplication.VIEWER_VERSION.toCompactString();
		}

		if (_settingsService.isAdobeContentViewer()) {
			message += "\n\n";
			message += getResources().getString(R.string.asset_build_version);
		}

		// The dialog is attached to the application's current activity rather than this fragment's
		// host, and nothing is shown if there is none.
		Activity currentActivity = MainApplication.getCurrentActivity();
		
		if (currentActivity != null) {
			
			new AlertDialog.Builder(currentActivity)
					.setMessage(message)
					.setPositiveButton(R.string.lbl_ok, null)
					.show();
			
		} else {
			DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot show about dialog because the currentActivity is null");
		}
	}
	
	private void alert(final int messageId) {
		
		// The activity is read at call time, before the runnable is posted.
		final Activity activity = this.getActivity();
		
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				
				// A message id of 0 means there is nothing to show.
				if (messageId != 0) {
					
					new AlertDialog.Builder(activity)
						.setMessage(messageId)
						.setPositiveButton(R.string.lbl_ok, null)
						.show();
				}
			}
		});
	}

	// Workaround for prerendered menu
	private void workaroundMenuPrerendering() {
		// Before the menu exists this does nothing. When the menu is first created it already
		// reflects the current state.
		if (_optionsMenuCreated) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The fragment may be detached by the time the runnable runs.
					if (getActivity() != null)
						getActivity().invalidateOptionsMenu();
				}
			});
		}
	}
	
	private void setupLibraryInfoView() {
		if (_settingsService.isAdobeContentViewer()) {
			// The info view is shown only when the user is signed out and the library has no
			// folios. Otherwise it is hidden.
			if (!_authenticationProvider.isAuthenticated() && _libraryModel.getFolios().isEmpty()) {
				_libraryInfoView.setVisibility(View.VISIBLE);
			} else {
				_libraryInfoView.setVisibility(View.INVISIBLE);
			}
		}
	}

	// HELPER FUNCTIONS
	// ======================================
	private void runOnUiThread(Runnable runnable) {
		_threadUtils.runOnUiThread(runnable);
	}

	private void updateLibrary() {
		// A missing preference counts as not allowing metered downloads.
		boolean allowMetered = false;
		Boolean allowMeteredPref = _preferencesService.getBoolean(2131296257);
		
		if (allowMeteredPref != null) {
			allowMetered = allowMeteredPref;
		}
		
		// The prompt is needed only for an empty library on a metered network without permission.
		// For example, a library with 3 folios on a metered network updates at once.
		if (_libraryModel.getFolios().size() == 0 &&
				_networkUtils.isNetworkMetered() &&
				!allowMetered) {
			
			// While a prompt is open, further calls do nothing.
			if (_meteredAlertDialog == null) {
				runOnUiThread(new Runnable() {
	
					@Override
					public void run() {
						AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
						builder.setTitle(R.string.preferences_metered_network_dialog_title);
						builder.setMessage(R.string.preferences_metered_network_dialog_message);
						// The dialog cannot be cancelled, so one of its three buttons always runs
						// and clears _meteredAlertDialog.
						builder.setCancelable(false);
						// Allows this one update only. The stored preference is left unchanged, so
						// the next empty-library call prompts again.
						builder.setPositiveButton(2131296261, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								_libraryModel.update();
								_meteredAlertDialog = null;
								dialog.dismiss();
							}
						});
						builder.setNeutralButton(R.string.lbl_always, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Stores permission, so later calls skip the prompt and update
								// directly.
								_preferencesService.setBoolean(2131296257, true);
								_libraryModel.update();
								_meteredAlertDialog = null;
								dialog.dismiss();
							}
						});
						builder.setNegativeButton(R.string.lbl_cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Starts no update. The next onResume asks again.
								_meteredAlertDialog = null;
								dialog.dismiss();
							}
						});
						
						_meteredAlertDialog = builder.show();
					}
				});
			}
		} else {
			_libraryModel.update();
		}
	}
	
	private void setupSearchView() {
		
		// The item may have no action view, and then no listeners are set.
		_searchView = (SearchView) _searchItem.getActionView();

		if (_searchView != null) {
			_searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {

				@Override
				public void onFocusChange(View view, boolean hasFocus) {
					// if loses query focus and has empty text, close the search
					// view.
					if (!hasFocus
							&& (_searchView.getQuery() == null || _searchView
									.getQuery().length() == 0)) {
						_searchItem.collapseActionView();
						_searchView.setQuery("", false);
					}
				}
			});

			_searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

				@Override
				public boolean onQueryTextChange(String newText) {
					// The filter is applied on every keystroke, not only on submit.
					informAdapterToProcessFilter(newText);
					return true;
				}

				@Override
				public boolean onQueryTextSubmit(String query) {
					informAdapterToProcessFilter(query);
					// On submit, the soft keyboard is hidden after filtering.
					InputMethodManager imm = (InputMethodManager) MainApplication
							.getAppContext().getSystemService(
									Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(_searchView.getWindowToken(),
							0);
					return true;
				}
			});
		}
	}
	
	private void informAdapterToProcessFilter(String filterConstraint) {
		
		// The view model keeps the constraint as well as the adapter filter.
		_libraryViewModel.setFilterConstraint(filterConstraint);

		ListAdapter listAdapter = _gridView.getAdapter();

		// When the grid has header views its adapter is a wrapper, so the real adapter is
		// unwrapped first.
		if (listAdapter instanceof HeaderViewListAdapter) {
			listAdapter = ((HeaderViewListAdapter) listAdapter)
					.getWrappedAdapter();
		}
		
		if (listAdapter instanceof CoverAdapter) {
			((CoverAdapter) listAdapter).getFilter()
					.filter(filterConstraint);
		}
	}

	@Override
	public SignIn signIn(String username, String password) {
		
		// The model returns null when it did not start a sign-in. The finished handler is attached
		// to the removed signal so that the update follows completion.
		SignIn signInOperation = _libraryModel.signIn(username, password);
		
		if (signInOperation != null) {
			signInOperation.getRemovedSignal().addOnce(_signInFinishedHandler);
		} else {
			return null;
		}
		
		return signInOperation;
	}

	private Subscribe subscribe(final String productId, final PurchasingService.PurchaseResponse response) {
		// The model returns null when it did not start the subscribe, in which case the request is
		// retried.
		Subscribe subscribeOperation = _libraryModel.subscribe(productId, response);
		
		if (subscribeOperation != null) {
			subscribeOperation.getRemovedSignal().addOnce(_subscribeFinishedHandler);
		} else {
			Operation currentStateChangingOperation = _libraryModel.getCurrentStateChangingOperation();
			
			// The blocking operation may already be gone, so retry now
			if (currentStateChangingOperation == null) {
				// The blocking operation is already gone, so the retry runs immediately by
				// recursion.
				return subscribe(productId, response);
			}
			
			// Retry once the running state-changing operation is removed
			currentStateChangingOperation.getRemovedSignal().addOnce(new Signal.Handler() {

				@Override
				public void onDispatch(Object param) {
					subscribe(productId, response);
				}
			});
			return null;
		}
		
		return subscribeOperation;
	}
	
	private LibraryInfoView.OnLinkClickListener _onLinkClickListener = new LibraryInfoView.OnLinkClickListener() {

		@Override
		public void onClick(String link) {
			
			// The special link opens sign-in. Any other link is opened as a URI in whatever app
			// handles ACTION_VIEW.
			if (link.equals("acv:signIn")) {
				showAuthentication();
			} else {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
				startActivity(intent);
			}
		}
	};
}
