package jp.co.sylalio.bepal.android.utils;

import android.support.v4.app.FragmentActivity;

import jp.co.sylalio.bepal.android.MainApplication;

/**
 * Base of the app's fragment activities.  It keeps MainApplication's current activity up to date:
 * set when this activity resumes, cleared when it pauses while it is still the current one.
 */
public class DpsFragmentActivity extends FragmentActivity {

	@Override
	protected void onResume() {
		// Set first, so code reached from the resume (fragments, dialogs) finds this activity.
		MainApplication.setCurrentActivity(this);
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Another activity may already have resumed and taken over.
		if (MainApplication.getCurrentActivity() == this) {
			MainApplication.setCurrentActivity(null);
		}
	}
}
