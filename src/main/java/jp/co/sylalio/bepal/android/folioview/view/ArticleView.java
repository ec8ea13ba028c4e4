package jp.co.sylalio.bepal.android.folioview.view;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * The page-sized frame of one article in the folio scroll view. It holds the article's
 * placeholder until the article's own scroll view replaces it; both fill the frame.
 */
public class ArticleView extends FrameLayout {

	public ArticleView(Context context) {
		super(context);
	}
}
