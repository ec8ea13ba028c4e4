package jp.co.sylalio.bepal.android.folioview.controller;

import android.app.Activity;
import android.content.Context;

import javax.inject.Inject;
import javax.inject.Singleton;

import jp.co.sylalio.bepal.android.configuration.SettingsService;
import jp.co.sylalio.bepal.android.foliomodel.Dimension;
import jp.co.sylalio.bepal.android.model.Article;
import jp.co.sylalio.bepal.android.model.Folio;
import jp.co.sylalio.bepal.android.model.vo.ArticleDescriptor;
import jp.co.sylalio.bepal.android.signal.SignalFactory;

/**
 * Creates the controllers of the folio view, whose constructors are package-private.
 */
@Singleton
public class ViewControllerFactory {
	@Inject SettingsService _settingsService;
	@Inject SignalFactory _signalFactory;
	@Inject FolioViewUtils _folioViewUtils;

	@Inject
	public ViewControllerFactory() {
	}

	/**
	 * Must be called before the activity sets its content, since the HUD requests the action bar
	 * window feature and shows the folio's title in it.
	 */
	public HudViewController createHudViewController(Activity activity, Folio folio) {
		final HudViewController controller = new HudViewController(activity, _settingsService);
		controller.initWithFolio(folio);
		return controller;
	}

	public FolioViewController createFolioController(Folio folio, Context context) {
		return new FolioViewController(folio, context);
	}

	public FolioBackStackManager createBackStackManager(Folio folio) {
		return new FolioBackStackManager(folio, _signalFactory, _folioViewUtils);
	}

	/**
	 * @param fillSize the size HTML articles are scaled to fill, or null when they are not
	 */
	public ArticleViewController createArticleController(Article article, int index, Context context, int distanceFromFocusArticle, boolean visibleToUser, float scale, Dimension fillSize) {
		return new ArticleViewController(article, index, context, distanceFromFocusArticle, visibleToUser, scale, fillSize);
	}

	/**
	 * @param cachedArticle the descriptor read from the article's cache, or null once the article
	 *            manifest is loaded
	 */
	public ArticleContentViewController createArticleContentController(Article article, ArticleDescriptor cachedArticle, Context context, int distanceFromFocusArticle, boolean visibleToUser, float scale, Dimension fillSize) {
		return new ArticleContentViewController(article, cachedArticle, context, distanceFromFocusArticle, visibleToUser, scale, fillSize);
	}
}
