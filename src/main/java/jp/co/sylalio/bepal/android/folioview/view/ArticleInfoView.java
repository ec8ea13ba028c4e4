package jp.co.sylalio.bepal.android.folioview.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.List;

import jp.co.sylalio.bepal.android.R;
import jp.co.sylalio.bepal.android.model.Article;
import jp.co.sylalio.bepal.android.model.PropertyChange;
import jp.co.sylalio.bepal.android.signal.Signal;

/**
 * The placeholder of an article whose content does not exist yet: its kicker and title, and a
 * progress indicator while it is the focused article or next to it.
 */
public class ArticleInfoView extends LinearLayout {

	private Article _article = null;

	/**
	 * Any change of the article is shown again on the UI thread.
	 */
	private final Signal.Handler<List<PropertyChange<Article>>> _articleChangedHandler = new Signal.Handler<List<PropertyChange<Article>>>() {
		@Override
		public void onDispatch(List<PropertyChange<Article>> changes) {
			post(new Runnable() {
				@Override
				public void run() {
					syncWithArticle();
				}
			});
		}
	};

	public ArticleInfoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setArticle(Article article) {
		if (_article != null) {
			_article.getChangedSignal().remove(_articleChangedHandler);
		}
		_article = article;
		if (_article != null) {
			_article.getChangedSignal().add(_articleChangedHandler);
		}
		syncWithArticle();
	}

	/**
	 * Lets go of the article; the view is no longer shown.
	 */
	public void removeContent() {
		setArticle(null);
	}

	/**
	 * The progress indicator runs only for the focused article and its neighbours.
	 */
	public void setDistanceFromFocusArticle(int distance) {
		final ProgressBar progress = (ProgressBar) findViewById(R.id.articleInfoProgress);
		progress.setVisibility(Math.abs(distance) <= 1 && _article != null ? View.VISIBLE : View.INVISIBLE);
	}

	private void syncWithArticle() {
		final String kicker = _article != null ? _article.getKicker() : null;
		final String title = _article != null ? _article.getTitle() : null;

		final TextView kickerView = (TextView) findViewById(R.id.articleInfoKicker);
		kickerView.setText(kicker);
		final TextView titleView = (TextView) findViewById(R.id.articleInfoTitle);
		titleView.setText(title);
		setContentDescription(title);
	}
}
