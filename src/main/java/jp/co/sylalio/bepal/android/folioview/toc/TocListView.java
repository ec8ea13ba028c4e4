package jp.co.sylalio.bepal.android.folioview.toc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import javax.inject.Inject;

import jp.co.sylalio.bepal.android.MainApplication;
import jp.co.sylalio.bepal.android.folioview.controller.FolioViewUtils;
import jp.co.sylalio.bepal.android.folioview.controller.NavigationController;
import jp.co.sylalio.bepal.android.folioview.model.FolioViewModel;
import jp.co.sylalio.bepal.android.folioview.view.FolioDrawerLayout;
import jp.co.sylalio.bepal.android.model.Article;
import jp.co.sylalio.bepal.android.model.Folio;

/**
 * Represents the table of contents view.
 */
public class TocListView extends ListView {
	@Inject FolioViewModel _viewModel;
	@Inject FolioViewUtils _folioViewUtils;
	@Inject NavigationController _navController;

	private final TocListAdapter _adapter;
	private Folio _folio = null;
	private FolioDrawerLayout _drawerLayout = null;

	/**
	 * Requires the view model's current folio to be set already; otherwise construction throws
	 * IllegalStateException.
	 */
	public TocListView(
				final Context context,
				final AttributeSet attrs) {
		super(context, attrs);

		// Inject dependencies now that they're satisfied by MainApplication.
		MainApplication.getApplication().getApplicationGraph().inject(this);

		// The current folio must already be set when we're constructed.
		_folio = _viewModel.getCurrentFolio();

		if (_folio == null) {
			throw new IllegalStateException(
					"Folio must be set before creating the ToC");
		}

		_adapter = new TocListAdapter(
				context,
				_folio.getArticles(),
				_folio.isRightBinding());

		setAdapter(_adapter);
		setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(
						AdapterView<?> parent,
						View view,
						int position,
						long id) {
				// The article is read from the tapped row view, not looked up by position.
				final TocListItemView itemView = (TocListItemView) view;
				final Article article = itemView.getArticle();

				_navController.setFolioPosition(article,
						NavigationController.SetFolioPositionOptions.RESET_ARTICLE_POSITION);

				if (_drawerLayout != null) {
					_drawerLayout.closeDrawers();
				}
			}
		});

		setContentDescription(getResources().getString(2131296331));
		setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		// Checks the focused article once at creation; the drawer listener keeps it current
		// afterwards.
		updateSelectedArticle(_folio.getScrollPosition().getFocusIndex());
	}

	public void setDrawerLayout(final FolioDrawerLayout drawerLayout) {
		_drawerLayout = drawerLayout;

		_drawerLayout.setDrawerListener(
				new FolioDrawerLayout.DpsDrawerListener() {
			@Override
			public void onDrawerStateChanged(int newState) {
				switch (newState) {
					case 1:
						// When the drawer starts being dragged while it is
						// not yet visible, select the current article.
						if (_drawerLayout.isDrawerVisible(Gravity.LEFT) == false) {
							updateSelectedArticle(
								_folio.getScrollPosition().getFocusIndex());
						}

						break;

					default:
						break;
				}
			}

			@Override
			public void onDrawerOpening(int offset) {
				// Select the current article whenever the drawer opens.
				updateSelectedArticle(
						_folio.getScrollPosition().getFocusIndex());
			}
		});
	}

	/**
	 * Scroll to the proper article and give it focus.
	 */
	private void updateSelectedArticle(final int focusIndex) {
		final Article[] articles = new Article[_folio.getArticles().size()];
		_folio.getArticles().toArray(articles);

		// Clamps the focus index into the full article list. For example, focus 12 with 10
		// articles gives 9, and -3 gives 0. At least one article is needed, because articles[0] is
		// read next.
		int tocItemIndex = Math.max(
				0, Math.min(articles.length - 1, focusIndex));

		// Find the corresponding article in the ToC.
		final int adapterCount = _adapter.getCount();
		Article focusedArticle = articles[tocItemIndex];

		// If the article is an advertisement or hidden from the ToC, walk
		// backward to the first article shown in the ToC.
		while ((focusedArticle.isAdvertisement() ||
				focusedArticle.hideFromToc()) &&
				tocItemIndex > 0) {
			--tocItemIndex;
			focusedArticle = articles[tocItemIndex];
		}

		final String focusedArticleId = focusedArticle.getId();

		// Full-list indexes differ from row positions because of filtering and reversal, so the
		// row is found by article id.
		for (tocItemIndex = 0; tocItemIndex < adapterCount; ++tocItemIndex) {
			final Article tocArticle =
					(Article) _adapter.getItem(tocItemIndex);

			if (tocArticle.getId() == focusedArticleId) {
				break;
			}
		}

		// Reset to the top of the ToC if we didn't find the focused article.
		if (tocItemIndex == adapterCount) {
			tocItemIndex = 0;
		}

		// Checks the row first, then scrolls to it.
		setItemChecked(tocItemIndex, true);
		setSelection(tocItemIndex);
	}

	/**
	 * Must be called so the adapter detaches its signal handlers.
	 */
	public void onDestroy() {
		_adapter.onDestroy();
	}
}
