package jp.co.sylalio.bepal.android.folioview.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The main content of the folio drawer layout. It holds the folio scroll view, which its
 * controller builds once this view knows its size.
 */
public class FolioView extends FrameLayout {

	/**
	 * Told the size of the folio view each time it changes to a non-empty one.
	 */
	public interface OnSizeChangedListener {
		void onSizeChanged(int w, int h);
	}

	private OnSizeChangedListener _onSizeChangedListener = null;

	public FolioView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnSizeChangedListener(OnSizeChangedListener listener) {
		_onSizeChangedListener = listener;
	}

	@Override
	protected void onSizeChanged(final int w, final int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		if (w > 0 && h > 0) {
			// Posted, because the listener adds views, which must not happen inside this layout
			// pass.
			post(new Runnable() {
				@Override
				public void run() {
					if (_onSizeChangedListener != null) {
						_onSizeChangedListener.onSizeChanged(w, h);
					}
				}
			});
		}
	}
}
