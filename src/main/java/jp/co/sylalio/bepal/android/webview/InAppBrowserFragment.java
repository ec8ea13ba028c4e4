package jp.co.sylalio.bepal.android.webview;

import android.app.ActionBar;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageButton;

import com.adobe.widget.ProgressBar;

import javax.inject.Inject;

import jp.co.sylalio.bepal.android.MainApplication;
import jp.co.sylalio.bepal.android.R;
import jp.co.sylalio.bepal.android.utils.ExternalIntentHandler;
import jp.co.sylalio.bepal.android.web.WebViewUtils;

/**
 * Fragment which displays a web page in an in-app browser.
 */
public class InAppBrowserFragment extends Fragment {

	// <editor-fold desc="Injected properties.">
	@Inject
	WebViewUtils _webViewUtils;

	@Inject
	ExternalIntentHandler _externalIntentHandler;

	@Inject
	WebViewClientFactory _webViewClientFactory;
	// </editor-fold>

	/**
	 * View which contains all of the Views.
	 */
	private ViewGroup _containerView = null;

	/**
	 * WebView which loads content.
	 */
	private WebView _webView = null;

	/**
	 * ProgressBar displayed while loading.
	 */
	private ProgressBar _progressBar = null;

	/**
	 * Custom action bar button which goes to the previous page in the browser history.
	 */
	private ImageButton _backButton = null;

	/**
	 * Custom action bar button which goes to the next page int he browser history.
	 */
	private ImageButton _forwardButton = null;

	/**
	 * Custom action bar button which cancels or refreshes the web page load depending
	 * on the state of the load.
	 */
	private ImageButton _cancelRefreshButton = null;

	/**
	 * Custom action bar button which opens the current page in the external browser.
	 */
	private ImageButton _externalButton = null;

	/**
	 * URL that has been passed to the activity.
	 */
	private String _url = null;

	/**
	 * Click listener for the action bar button which cancels or refreshes the page.
	 */
	private final View.OnClickListener _cancelRefreshClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// The WebView reports 100 only once a load has finished, so this one button reloads a
			// finished page and stops a page that is still loading.
			if (_webView.getProgress() == 100)
			{
				_webView.reload();
			}
			else
			{
				_webView.stopLoading();
			}
		}
	};

	/**
	 * Click listener for the action bar button which goes to the previous page in the
	 * browser history.
	 */
	private final View.OnClickListener _goBackClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			_webView.goBack();
			updateNavigationButtons();
		}
	};

	/**
	 * Click listener for the action bar button which goes to the next page in the
	 * browser history.
	 */
	private final View.OnClickListener _goForwardClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			_webView.goForward();
			updateNavigationButtons();
		}
	};

	/**
	 * Click listener for the action bar button which opens the current page in the
	 * external browser.
	 */
	private final View.OnClickListener _openExternalClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			_externalIntentHandler.handleUri(Uri.parse(_webView.getUrl()));
		}
	};

	/**
	 * Chrome client for the WebView.
	 */
	private final WebChromeClient _webChromeClient = new WebChromeClient()
	{
		// Page loads can change the back/forward history, so each progress step also refreshes the
		// navigation buttons.
		@Override
		public void onProgressChanged(WebView view, int newProgress)
		{
			updateProgress(newProgress);
			updateNavigationButtons();
		}
	};


	/**
	 * Fields are injected here, so they are set before onCreateView runs.
	 */
	public InAppBrowserFragment()
	{
		super();

		// Inject dependencies.
		MainApplication.getApplication().getApplicationGraph().inject(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
	                         ViewGroup container,
	                         Bundle savedInstanceState)
	{
		// The container view, and with it the WebView's page and history, is kept across view
		// recreations. A View can have only one parent, so it is detached from the old one before
		// it is returned again.
		if (_containerView != null)
		{
			// If the view already exists, remove from its parent.
			if (_containerView.getParent() instanceof ViewGroup)
			{
				((ViewGroup) _containerView.getParent()).removeView(_containerView);
			}

			// Now update anything we need to.
			updateActionBar(inflater);
		}
		else
		{
			// Create a new view for the fragment.
			_containerView = (ViewGroup) inflater.inflate(R.layout.in_app_browser_fragment,
			                                              null);
			_webView = (WebView) _containerView.findViewById(R.id.webView);
			_progressBar = (ProgressBar) _containerView.findViewById(R.id.progressBar);

			// This must follow the WebView and ProgressBar lookups because updateActionBar reads
			// both through updateNavigationButtons and updateProgress.
			updateActionBar(inflater);

			_webViewUtils.applyViewerConfig(_webView);
			_webView.getSettings().setLoadWithOverviewMode(true);
			_webView.getSettings().setUseWideViewPort(true);
			_webView.getSettings().setSupportZoom(true);
			_webView.getSettings().setBuiltInZoomControls(true);
			_webView.getSettings().setDisplayZoomControls(false);
			_webView.setWebViewClient(_webViewClientFactory.createInAppBrowserClient());
			_webView.setWebChromeClient(_webChromeClient);

			// The launching intent must carry extras. Without them getExtras() returns null and
			// this line throws.
			_url = getActivity().getIntent().getExtras().getString("url");
			_webView.loadUrl(_url);
		}

		return _containerView;
	}

	/**
	 * Updates the custom action bar with the back / cancel / etc. buttons.
	 *
	 * @param inflater LayoutInflater to use to create the views.
	 */
	private void updateActionBar(LayoutInflater inflater)
	{
		// A new custom view is inflated on every call, so all button fields are rebound to the new
		// views each time.
		ActionBar actionBar = getActivity().getActionBar();
		actionBar.setDisplayOptions(0, ActionBar.DISPLAY_SHOW_HOME);
		actionBar.setDisplayOptions(0, ActionBar.DISPLAY_SHOW_TITLE);
		actionBar.setDisplayShowCustomEnabled(true);

		View customActionBar = inflater.inflate(R.layout.custom_action_bar, null);
		actionBar.setCustomView(customActionBar);

		_backButton = (ImageButton) customActionBar.findViewById(R.id.back_button);
		_backButton.setOnClickListener(_goBackClickListener);

		_forwardButton = (ImageButton) customActionBar.findViewById(R.id.forward_button);
		_forwardButton.setOnClickListener(_goForwardClickListener);
		// Placed after both the back and forward buttons are assigned, since it sets the enabled
		// state of each.
		updateNavigationButtons();

		_cancelRefreshButton = (ImageButton) customActionBar.findViewById(R.id.cancel_refresh_button);
		_cancelRefreshButton.setOnClickListener(_cancelRefreshClickListener);
		// Placed after the cancel/refresh button is assigned, since updateProgress sets its icon.
		updateProgress(_webView.getProgress());

		_externalButton = (ImageButton) customActionBar.findViewById(R.id.external_browser_button);
		_externalButton.setOnClickListener(_openExternalClickListener);
	}

	/**
	 * Updates the navigation buttons to enable or disable them based on the current
	 * navigation state of the web view.
	 */
	private void updateNavigationButtons()
	{
		_backButton.setEnabled(_webView.canGoBack());
		_forwardButton.setEnabled(_webView.canGoForward());
	}

	/**
	 * Updates the progress bar and cancel / refresh button, based on the progress of
	 * the web view loading the page.
	 *
	 * @param progress Progress value for the loading web view.
	 */
	private void updateProgress(int progress)
	{
		// The cancel icon is set only when the bar goes from GONE to visible, once per load rather
		// than on every progress step.
		if (progress < 100 && _progressBar.getVisibility() == ProgressBar.GONE)
		{
			_progressBar.setVisibility(ProgressBar.VISIBLE);
			_cancelRefreshButton.setImageResource(
					R.drawable.icon_button_bar_cancel_default
			);
		}

		_progressBar.setProgress(progress);

		// At 100 the bar is hidden and the button switches to refresh, which matches the check in
		// the click listener.
		if (progress == 100)
		{
			_progressBar.setVisibility(ProgressBar.GONE);
			_cancelRefreshButton.setImageResource(
					R.drawable.icon_button_bar_refresh_default
			);
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// Null until onCreateView has run.
		if (_webView != null)
		{
			_webView.onPause();
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();

		if (_webView != null)
		{
			_webView.onResume();
		}
	}
}
