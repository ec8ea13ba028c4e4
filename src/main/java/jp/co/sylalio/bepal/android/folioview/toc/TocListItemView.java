/*
 * Displays one table-of-contents row: an article's thumbnail, kicker and title, with a background
 * highlight while the list has it checked. setArticle moves the changed-signal subscription from
 * the old article to the new one and redraws at once. Any later change posts a runnable to the
 * view's queue that redraws again, holding the view only weakly so a queued update does nothing
 * once the view is collected. The view holds one ref-counted thumbnail at a time and releases the
 * previous one after the ImageView stops showing it.
 */
package jp.co.sylalio.bepal.android.folioview.toc;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.List;

import javax.inject.Inject;

import jp.co.sylalio.bepal.android.MainApplication;
import jp.co.sylalio.bepal.android.R;
import jp.co.sylalio.bepal.android.image.BitmapFactory;
import jp.co.sylalio.bepal.android.image.RefCountedBitmap;
import jp.co.sylalio.bepal.android.model.Article;
import jp.co.sylalio.bepal.android.model.PropertyChange;
import jp.co.sylalio.bepal.android.signal.Signal;

/**
 * Represents an item within the {@link TocListAdapter}.
 */
public class TocListItemView extends LinearLayout implements Checkable {
	/**
	 * Read once, when the class loads.
	 */
	private final static int CHECKED_ITEM_COLOR =
			MainApplication.getApplication().getResources().getColor(
					2131165204);

	static class UpdateRunnable implements Runnable {
		final WeakReference<TocListItemView> _view;

		public UpdateRunnable(final TocListItemView view) {
			_view = new WeakReference<TocListItemView>(view);
		}

		@Override
		public void run() {
			final TocListItemView view = _view.get();
			if (view != null) {
				view.syncWithArticle();
			}
		}
	}

	@Inject BitmapFactory _bitmapFactory;

	private final Signal.Handler<List<PropertyChange<Article>>>
			_propertyChangedHandler = new Signal.Handler<List<PropertyChange<Article>>>() {
		@Override
		public void onDispatch(final List<PropertyChange<Article>> changes) {
			// Every property change redraws, and posting moves the work onto the UI thread that
			// owns the child views.
			TocListItemView.this.post(new UpdateRunnable(TocListItemView.this));
		}
	};

	private Article _article = null;
	private boolean _isChecked = false;
	/**
	 * Thumbnail currently shown, or null; this view holds it until the next sync releases it.
	 */
	private RefCountedBitmap _thumbnailBitmap = null;

	/**
	 * Injection runs here, before any setArticle call, because syncWithArticle needs
	 * _bitmapFactory.
	 */
	public TocListItemView(final Context context, final AttributeSet attrs) {
		super(context, attrs);

		// Inject dependencies now that they're satisfied by MainApplication.
		final MainApplication application =
				(MainApplication) context.getApplicationContext();
		application.getApplicationGraph().inject(this);
	}

	public void setArticle(final Article article) {
		if (article == null) {
			throw new IllegalArgumentException("Expected non-null article!");
		} else if (_article != null) {
			_article.getChangedSignal().remove(_propertyChangedHandler);
		}

		_article = article;
		_article.getChangedSignal().add(_propertyChangedHandler);

		syncWithArticle();
	}

	public Article getArticle() {
		return _article;
	}

	private void syncWithArticle() {
		String kicker = "";
		String title = "";
		Bitmap bitmap = null;
		// The old bitmap is kept until the new image is set, so the ImageView never shows a
		// released bitmap.
		final RefCountedBitmap previousBitmap = _thumbnailBitmap;
		_thumbnailBitmap = null;

		if (_article != null) {
			final Uri thumbnail = _article.getTocThumbnail();
			if (thumbnail != null) {
				final RefCountedBitmap refCountedBitmap =
						_bitmapFactory.decodeFile(thumbnail.getPath());

				// A null decode result leaves the image cleared and nothing held.
				if (refCountedBitmap != null) {
					bitmap = refCountedBitmap.getBitmap();
					_thumbnailBitmap = refCountedBitmap;
				}
			}

			// Kicker and title stay empty strings when no article is set.
			kicker = _article.getKicker();
			title = _article.getTitle();
		}

		final ImageView thumbnailView = (ImageView) findViewById(R.id.tocItemThumbnail);
		thumbnailView.setImageBitmap(bitmap);
		// The image view no longer shows the previous thumbnail, so it goes back to the pool.
		if (previousBitmap != null) {
			previousBitmap.release();
		}

		final TextView kickerView = (TextView) findViewById(R.id.tocItemKicker);
		kickerView.setText(kicker);
		kickerView.setContentDescription(kicker);

		final TextView titleView = (TextView) findViewById(R.id.tocItemTitle);
		titleView.setText(title);
		titleView.setContentDescription(title);
	}

	@Override
	public void setChecked(final boolean checked) {
		// A color of 0 is transparent, which removes the highlight.
		setBackgroundColor(checked ? CHECKED_ITEM_COLOR : 0);
		_isChecked = checked;
	}

	@Override
	public boolean isChecked() {
		return _isChecked;
	}

	@Override
	public void toggle() {
		setChecked(!_isChecked);
	}
}
