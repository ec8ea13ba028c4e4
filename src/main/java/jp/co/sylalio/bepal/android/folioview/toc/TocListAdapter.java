/*
 * Shows a table of contents built from a signaling list of articles, keeping a separate filtered
 * list that drops articles hidden from the ToC and is reversed for right binding. Handlers on the
 * list's add, remove and reorder signals and on each article's changed signal all post one shared
 * runnable to the UI thread, which rebuilds the filtered list and notifies the view. Each rebuild
 * moves the per-article handler onto the current articles and records them, so onDestroy can later
 * detach every handler.
 */
package jp.co.sylalio.bepal.android.folioview.toc;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

import jp.co.sylalio.bepal.android.MainApplication;
import jp.co.sylalio.bepal.android.model.Article;
import jp.co.sylalio.bepal.android.model.PropertyChange;
import jp.co.sylalio.bepal.android.signal.Signal;
import jp.co.sylalio.bepal.android.signal.collection.SignalingList;
import jp.co.sylalio.bepal.android.utils.concurrent.ThreadUtils;

public class TocListAdapter extends BaseAdapter {
	/**
	 * Only changes to these properties trigger a rebuild; any other article change is ignored.
	 */
	private static final String[] DATA_SET_CHANGE_PROPERTIES = new String[] {
			"title", "kicker", "tocThumbnail", "hideFromToc"
	};

	@Inject ThreadUtils _threadUtils;

	private final SignalingList<Article> _articles;
	private final List<Article> _filteredArticles = new ArrayList<Article>();
	/**
	 * Every article holding _articleChangeHandler, hidden ones included, so the handler can still
	 * be removed from articles that have since left _articles.
	 */
	private final List<Article> _subscribedArticles = new ArrayList<Article>();

	private final LayoutInflater _layoutInflater;

	private final boolean _isRightBinding;

	/**
	 * A single instance is reused for every post, and the rebuild runs on the UI thread because
	 * getCount and getView read _filteredArticles.
	 */
	private final Runnable _updateArticlesRunnable = new Runnable() {
		@Override
		public void run() {
			updateFilteredArticles();
			notifyDataSetChanged();
		}
	};

	private final Signal.Handler<List<Article>> _articleListChangeHandler =
			new Signal.Handler<List<Article>>() {
		@Override
		public void onDispatch(List<Article> articleList) {
			// The payload is ignored; any add, remove or reorder rebuilds the whole filtered list.
			_threadUtils.postOnUiThread(_updateArticlesRunnable, 0L, true);
		}
	};

	private final Signal.Handler<List<PropertyChange<Article>>> _articleChangeHandler =
			new Signal.Handler<List<PropertyChange<Article>>>() {
		@Override
		public void onDispatch(List<PropertyChange<Article>> changes) {
			// Only update the adapter if one of the data have changed.
			for (final PropertyChange<Article> change : changes) {
				final String propertyName = change.getPropertyName();

				// Check if the property name is one of the data-set change
				// properties.
				for (final String dataSetChangeProperty :
						DATA_SET_CHANGE_PROPERTIES) {
					// Returning on the first match means a batch with several matching changes
					// posts the rebuild only once.
					if (dataSetChangeProperty.equals(propertyName)) {
						_threadUtils.postOnUiThread(
								_updateArticlesRunnable, 0L, true);

						// If one of the properties have been changed, then exit
						return;
					}
				}
			}
		}
	};

	public TocListAdapter(
				final Context context,
				final SignalingList<Article> articles,
				final boolean isRightBinding) {
		if (context == null) {
			throw new IllegalArgumentException(
					"Expected a non-null context.");
		} else if (articles == null) {
			throw new IllegalArgumentException(
					"Expected a non-null list of articles.");
		}

		// Injection comes before the handlers are subscribed, so _threadUtils is set by the time
		// any of them runs.
		MainApplication.getApplication().getApplicationGraph().inject(this);

		_articles = articles;

		_layoutInflater = (LayoutInflater)
				context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		_isRightBinding = isRightBinding;

		// Add listeners to update the view when the article list changes.
		articles.getAddSignal().add(_articleListChangeHandler);
		articles.getRemoveSignal().add(_articleListChangeHandler);
		articles.getReorderSignal().add(_articleListChangeHandler);

		// The first build runs synchronously, so getCount is valid as soon as the constructor
		// returns, and it subscribes to every article.
		updateFilteredArticles();
	}

	public void onDestroy() {
		// Remove listeners.
		_articles.getAddSignal().remove(_articleListChangeHandler);
		_articles.getRemoveSignal().remove(_articleListChangeHandler);
		_articles.getReorderSignal().remove(_articleListChangeHandler);

		// Iterates a snapshot array of the current list.
		final Article[] articles = new Article[_articles.size()];
		_articles.toArray(articles);

		for (final Article article : articles) {
			article.getChangedSignal().remove(_articleChangeHandler);
		}

		// Covers articles removed from _articles since the last rebuild, which the loop above no
		// longer reaches.
		for (final Article article : _subscribedArticles) {
			article.getChangedSignal().remove(_articleChangeHandler);
		}
		_subscribedArticles.clear();
	}

	@Override
	public int getCount() {
		return _filteredArticles.size();
	}

	@Override
	public Object getItem(final int position) {
		// With 3 items, position 3 fails because 3 > 2, so out-of-range positions throw instead of
		// returning null.
		if (position < 0 || position > _filteredArticles.size() - 1) {
			throw new IllegalArgumentException(
					"Requested item that doesn't exist!");
		}

		return _filteredArticles.get(position);
	}

	@Override
	public long getItemId(final int position) {
		if (position < 0 || position > _filteredArticles.size() - 1) {
			throw new IllegalArgumentException(
					"Requested id for item that doesn't exist!");
		}

		// The id is just the position, so it does not follow an article across rebuilds.
		return position;
	}

	@Override
	public View getView(
			final int position,
			View convertView,
			final ViewGroup parent) {
		final TocListItemView view;

		// A recycled view is assumed to be a TocListItemView inflated by this adapter.
		if (convertView != null) {
			view = (TocListItemView) convertView;
		} else {
			// Inflate the ToC list item layout.
			view = (TocListItemView) _layoutInflater.inflate(
					2130903059, parent, false);
		}

		// setArticle moves the item view's own subscription to this article.
		view.setArticle(_filteredArticles.get(position));

		return view;
	}

	private void updateFilteredArticles() {
		_filteredArticles.clear();

		for (final Article article : _subscribedArticles) {
			article.getChangedSignal().remove(_articleChangeHandler);
		}
		_subscribedArticles.clear();

		final Article[] articles = new Article[_articles.size()];
		_articles.toArray(articles);
		for (final Article article : articles) {
			// Add a listener to the article underlying the view if it changes.
			article.getChangedSignal().add(_articleChangeHandler);
			_subscribedArticles.add(article);

			// Hidden articles are still subscribed, so a change to hideFromToc, which is in the
			// watched set, brings them back in.
			if (article.hideFromToc() == false) {
				_filteredArticles.add(article);
			}
		}

		// We need to reverse the order if the issue is read right to left.
		if (_isRightBinding) {
			// For example A, B (hidden), C filters to A, C and then reverses to C, A.
			Collections.reverse(_filteredArticles);
		}
	}
}
