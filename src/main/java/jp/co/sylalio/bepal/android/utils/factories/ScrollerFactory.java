/*
 * Builds a new OverScroller for the given Context on every call, letting callers get scrollers
 * through an injected singleton.
 */
package jp.co.sylalio.bepal.android.utils.factories;

import android.content.Context;
import android.widget.OverScroller;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ScrollerFactory {
	@Inject
	public ScrollerFactory() {
	}

	public OverScroller createOverScroller(Context context) {
		return new OverScroller(context);
	}
}
