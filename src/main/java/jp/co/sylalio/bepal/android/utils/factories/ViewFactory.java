/*
 * Builds the reading views: a ScrollView2D and a FolioDrawerLayout are inflated from fixed
 * resource IDs, while an ArticleView is constructed directly.
 */
package jp.co.sylalio.bepal.android.utils.factories;

import android.content.Context;
import android.view.LayoutInflater;

import javax.inject.Inject;
import javax.inject.Singleton;

import jp.co.sylalio.bepal.android.folioview.toc.TocListView;
import jp.co.sylalio.bepal.android.folioview.view.ArticleView;
import jp.co.sylalio.bepal.android.folioview.view.FolioDrawerLayout;
import jp.co.sylalio.bepal.android.folioview.view.ScrollView2D;

@Singleton
public class ViewFactory {
	@Inject
	public ViewFactory() {
	}

	public ScrollView2D createScrollView(Context context) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with no parent, so no container layout params are applied and the view is not
		// attached anywhere.
		return (ScrollView2D) inflater.inflate(2130903058, null);
	}

	public ArticleView createArticleView(Context context) {
		return new ArticleView(context);
	}

	public FolioDrawerLayout createFolioView(Context context) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		FolioDrawerLayout layout = (FolioDrawerLayout) inflater.inflate(2130903040, null);
		TocListView tocListView = (TocListView) layout.findViewById(2131099659);
		// The TocListView found inside gets a reference back to the layout that contains it before
		// the layout is returned.
		tocListView.setDrawerLayout(layout);
		return layout;
	}
}
