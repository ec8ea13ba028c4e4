package jp.co.sylalio.bepal.android.folioview.view;

import android.content.Context;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;

/**
 * The root of the folio view: the folio view as its content and the table of contents as the
 * left drawer.
 * <p>
 * Touches on the page are left to the activity, which feeds them to the central gesture detector;
 * this layout keeps only those on an open drawer, its scrim, and those starting at the left edge
 * (which drag the drawer open).
 */
public class FolioDrawerLayout extends DrawerLayout {

	/**
	 * The width of the left edge from which the closed drawer can be dragged open, in dp.
	 */
	private static final int EDGE_SIZE_DP = 20;

	/**
	 * A drawer listener that is also told when the drawer starts to open, whether it is dragged
	 * or opened in code.
	 */
	public static abstract class DpsDrawerListener extends DrawerLayout.SimpleDrawerListener {
		private boolean _opening = false;

		/**
		 * @param offset how far the drawer shows, in pixels
		 */
		public abstract void onDrawerOpening(int offset);

		@Override
		public void onDrawerSlide(View drawerView, float slideOffset) {
			if (slideOffset > 0f && !_opening) {
				_opening = true;
				onDrawerOpening(Math.round(slideOffset * drawerView.getWidth()));
			} else if (slideOffset == 0f) {
				_opening = false;
			}
		}

		@Override
		public void onDrawerClosed(View drawerView) {
			_opening = false;
		}
	}

	private final int _edgeSize;
	private boolean _keepGesture = false;

	public FolioDrawerLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		_edgeSize = Math.round(EDGE_SIZE_DP * context.getResources().getDisplayMetrics().density);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			_keepGesture = isDrawerVisible(Gravity.LEFT) || event.getX() < _edgeSize;
		}
		final boolean handled = super.onTouchEvent(event);
		return handled && _keepGesture;
	}
}
