/*
 * Main library screen: picks the HTML or native library fragment depending on whether the HTML
 * library assets are available, shows the authentication dialog on request, and routes sign-in
 * either to the library fragment or to the library model. A sign-in refused because another
 * operation is running is retried when that operation's removed signal fires.
 */
package jp.co.sylalio.bepal.android;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;

import javax.inject.Inject;

import jp.co.sylalio.bepal.android.auth.AuthProgressDialogFactory;
import jp.co.sylalio.bepal.android.auth.AuthenticationFragment;
import jp.co.sylalio.bepal.android.auth.AuthenticationHandlerFactory;
import jp.co.sylalio.bepal.android.auth.ISignInHandler;
import jp.co.sylalio.bepal.android.configuration.SettingsService;
import jp.co.sylalio.bepal.android.debug.log.DpsLog;
import jp.co.sylalio.bepal.android.debug.log.DpsLogCategory;
import jp.co.sylalio.bepal.android.library.model.LibraryModel;
import jp.co.sylalio.bepal.android.library.operation.SignIn;
import jp.co.sylalio.bepal.android.purchasing.PurchasingActivity;
import jp.co.sylalio.bepal.android.signal.Signal;
import jp.co.sylalio.bepal.android.utils.AssetUtils;
import jp.co.sylalio.bepal.android.utils.DeviceUtils;
import jp.co.sylalio.bepal.android.utils.ExternalIntentHandler;
import jp.co.sylalio.bepal.android.utils.NetworkUtils;

public class LibraryActivity extends PurchasingActivity implements ISignInHandler {

    @Inject
    AssetUtils _assetUtils;

    @Inject
    AuthenticationHandlerFactory _authenticationHandlerFactory;

    @Inject
    AuthProgressDialogFactory _authProgressDialogFactory;

    @Inject
    DeviceUtils _deviceUtils;

    @Inject
    ExternalIntentHandler _externalIntentHandler;

    @Inject
    LibraryModel _libraryModel;

    @Inject
    NetworkUtils _networkUtils;

    @Inject
    SettingsService _settingsService;

    public LibraryActivity() {
        super();
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A copy started with FLAG_ACTIVITY_NEW_TASK into a task it does not root finishes at
        // once, and the return skips all setup.
        if (!isTaskRoot() && (getIntent().getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) == Intent.FLAG_ACTIVITY_NEW_TASK) {
            DpsLog.w(DpsLogCategory.ACTIVITY, "FolioActivity should only launch as the root activity. Finishing.");
            finish();
            return;
        }

        // Orientation is applied before the layout is inflated.
        _deviceUtils.setOrientationFromManifestLock(this);

        super.setContentView(R.layout.activity_library);

        FragmentTransaction transaction = getFragmentManager().beginTransaction();

        // After recreation the existing fragment is found by tag and put back with replace instead
        // of building a second one; the tag must match the one signIn looks up.
        Fragment libraryFragment = getFragmentManager().findFragmentByTag("libraryFragmentTag");

        if (libraryFragment == null) {
            libraryFragment = isHTMLLibraryEnabled()
                    ? new HtmlLibraryFragment()
                    : new NativeLibraryFragment();
        }

        transaction.replace(R.id.library_fragment_container, libraryFragment, "libraryFragmentTag");
        transaction.commit();
    }

    public void showAuthentication() {
        Fragment authenticationFragment = getFragmentManager().findFragmentByTag("authDialog");

        if (authenticationFragment == null) {
            AuthenticationFragment fragment = new AuthenticationFragment();
            fragment.show(getFragmentManager(), "authDialog");
            // Running the pending transaction at once makes the dialog findable by its tag, so an
            // immediate second call does not show another.
            getFragmentManager().executePendingTransactions();
        }
    }

    public boolean shouldDisableNativeAlert() {
        // The native alert is suppressed exactly when the HTML library is in use.
        return isHTMLLibraryEnabled();
    }

    private boolean isHTMLLibraryEnabled() {
        return _assetUtils.isHtmlLibraryAvailable();
    }

    @Override
    public SignIn signIn(final String userName, final String password) {
        Fragment libraryFragment = getFragmentManager().findFragmentByTag("libraryFragmentTag");
        SignIn res = null;

        // The fragment handles sign-in when it implements ISignInHandler; otherwise the library
        // model does.
        if (libraryFragment instanceof ISignInHandler) {
            res = ((ISignInHandler) libraryFragment).signIn(userName, password);
        } else {
            res = _libraryModel.signIn(userName, password);
        }

        // Another operation is in progress; retry once it has been removed
        if (res == null) {
            _libraryModel.getCurrentStateChangingOperation().getRemovedSignal().addOnce(
                new Signal.Handler() {
                    @Override
                    public void onDispatch(Object sender) {
                        // If the model is still busy, this call registers another one-shot
                        // handler, so retries repeat until a sign-in starts.
                        signIn(userName,password);
                    }
                }
            );
        }

        // Callers receive null in the busy case; the later retry's SignIn is discarded.
        return res;
    }
}
