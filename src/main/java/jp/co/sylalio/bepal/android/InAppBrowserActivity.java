/*
 * Hosts a single in-app browser fragment: it is added on first creation, and after recreation it
 * is looked up from the saved state under the key browser_fragment, with a new one added if that
 * lookup gives null.
 */
package jp.co.sylalio.bepal.android;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import jp.co.sylalio.bepal.android.utils.DpsFragmentActivity;
import jp.co.sylalio.bepal.android.webview.InAppBrowserFragment;

public class InAppBrowserActivity extends DpsFragmentActivity {

    private Fragment _fragment = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_in_app_browser);

        if (savedInstanceState == null) {
            addFragment();
        }
        else {
            _fragment = getSupportFragmentManager().getFragment(
                    savedInstanceState,
                    "browser_fragment");

            if (_fragment == null) {
                addFragment();
            }
        }
    }

    private void addFragment() {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        _fragment = new InAppBrowserFragment();
        // Retained so the fragment instance survives configuration changes that recreate this
        // activity.
        _fragment.setRetainInstance(true);

        fragmentTransaction.add(R.id.activity_in_app_browser_fragment_container,
                _fragment, "browser_fragment");

        fragmentTransaction.commit();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (_fragment != null) {
            // The key must match the one onCreate reads back.
            getSupportFragmentManager().putFragment(outState,
                    "browser_fragment",
                    _fragment);
        }
    }
}
