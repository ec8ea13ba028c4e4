package jp.co.sylalio.bepal.android.library;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.adobe.widget.ProgressBar;
import com.google.common.base.Strings;

import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.inject.Inject;

import jp.co.sylalio.bepal.android.MainApplication;
import jp.co.sylalio.bepal.android.R;
import jp.co.sylalio.bepal.android.debug.log.DpsLog;
import jp.co.sylalio.bepal.android.debug.log.DpsLogCategory;
import jp.co.sylalio.bepal.android.image.RefCountedBitmap;
import jp.co.sylalio.bepal.android.library.operation.BaseFolioDownload;
import jp.co.sylalio.bepal.android.library.operation.FolioArchive;
import jp.co.sylalio.bepal.android.library.operation.FolioDownloadProgress;
import jp.co.sylalio.bepal.android.library.operation.FolioPurchase;
import jp.co.sylalio.bepal.android.library.operation.Operation;
import jp.co.sylalio.bepal.android.library.operation.OperationFactory;
import jp.co.sylalio.bepal.android.library.operation.OperationState;
import jp.co.sylalio.bepal.android.library.preview.FolioPreviewProvider;
import jp.co.sylalio.bepal.android.library.preview.PreviewDescriptor;
import jp.co.sylalio.bepal.android.library.preview.PreviewLoadPriority;
import jp.co.sylalio.bepal.android.model.Folio;
import jp.co.sylalio.bepal.android.model.Orientation;
import jp.co.sylalio.bepal.android.model.PropertyChange;
import jp.co.sylalio.bepal.android.purchasing.PurchasingActivity;
import jp.co.sylalio.bepal.android.signal.Signal;
import jp.co.sylalio.bepal.android.utils.AlertUtils;
import jp.co.sylalio.bepal.android.utils.concurrent.BackgroundExecutor;
import jp.co.sylalio.bepal.android.utils.concurrent.ThreadUtils;

/**
 * One cover of the library grid (the root of R.layout.cover): the folio's portrait preview, its
 * titles, its state, and the progress of its download. Its height follows from the width the
 * CoverGroup gives it and the folio's target dimensions.
 * <p>
 * A tap updates an installed folio the server has a newer version of, else opens a viewable
 * folio, else pauses or resumes its download, else downloads it (after the metered-network
 * warning, as for an update), else buys it. A long press cancels a download, or archives (removes the
 * content of) an installed folio. State comes from the folio's changed signal and from the progress
 * and state signals of its current operation. All view state is changed on the UI thread.
 */
public class CoverView extends FrameLayout {

	/**
	 * What a tap does; the state label names it.
	 */
	private enum Action {
		UPDATE, VIEW, PAUSE, RESUME, DOWNLOAD, BUY, NONE
	}

	@Inject FolioPreviewProvider _previewProvider;
	@Inject OperationFactory _operationFactory;
	@Inject BackgroundExecutor _executor;
	@Inject FolioOpenController _folioOpenController;
	@Inject AlertUtils _alertUtils;
	@Inject ThreadUtils _threadUtils;

	private ImageView _imageView;
	private CoverTextView _titleView;
	private CoverTextView _subtitleView;
	private CoverTextView _stateView;
	private ProgressBar _progressBar;

	private PreviewLoadPriority.PreviewLoadPriorityGenerator _loadPriorityGenerator;
	private Folio _folio = null;
	private int _coverWidth = 0;
	/**
	 * True while the handlers are on the folio; set while attached to a window and showing a folio.
	 */
	private boolean _bound = false;
	private Operation<?> _watchedOperation = null;
	private FolioPreviewProvider.RequestFuture _previewFuture = null;
	private int _previewWidth = 0;
	/**
	 * The reference this view holds on the bitmap it shows.
	 */
	private RefCountedBitmap _previewBitmap = null;

	public CoverView(Context context, AttributeSet attrs) {
		super(context, attrs);
		((MainApplication) context.getApplicationContext()).getApplicationGraph().inject(this);

		TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.CoverView);
		// Drawn over the cover; its pressed state shows the touch.
		Drawable selector = attributes.getDrawable(R.styleable.CoverView_selector);
		if (selector != null) {
			setForeground(selector);
		}
		attributes.recycle();

		setOnClickListener(_clickListener);
		setOnLongClickListener(_longClickListener);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		_imageView = (ImageView) findViewById(R.id.cover_image);
		_titleView = (CoverTextView) findViewById(R.id.cover_title);
		_subtitleView = (CoverTextView) findViewById(R.id.cover_subtitle);
		_stateView = (CoverTextView) findViewById(R.id.cover_state);
		_progressBar = (ProgressBar) findViewById(R.id.cover_progress);
	}

	public void setLoadPriorityGenerator(PreviewLoadPriority.PreviewLoadPriorityGenerator loadPriorityGenerator) {
		_loadPriorityGenerator = loadPriorityGenerator;
	}

	/**
	 * Shows the folio, or an empty slot for null.
	 */
	public void setFolio(Folio folio) {
		if (folio != _folio) {
			unbind();
			_folio = folio;
			clearPreview();
		}

		if (_folio == null) {
			setVisibility(View.INVISIBLE);
		} else {
			setVisibility(View.VISIBLE);
			bind();
		}
	}

	/**
	 * Sets the width in pixels the cover is laid out at, which is also the preview width.
	 */
	public void setCoverWidth(int coverWidth) {
		if (_coverWidth != coverWidth) {
			_coverWidth = coverWidth;
			if (_bound) {
				requestPreview();
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The preview area keeps the folio's proportions at the given width; the texts below it
		// add to the height.
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int imageHeight = 0;
		if (_folio != null && width > 0) {
			imageHeight = new PreviewDescriptor(_folio, Orientation.PORTRAIT, width).dimensions.height;
		}
		ViewGroup.LayoutParams params = _imageView.getLayoutParams();
		if (params.height != imageHeight) {
			params.height = imageHeight;
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (_folio != null) {
			bind();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		// Lets go of the folio's signals and the preview, so a cover that left the screen for good
		// neither leaks nor keeps a bitmap; it binds again if it comes back.
		unbind();
		clearPreview();
		super.onDetachedFromWindow();
	}

	// ============================================================================================
	// Binding

	private void bind() {
		if (!_bound) {
			_bound = true;
			_folio.getChangedSignal().add(_folioChangedHandler);
			requestPreview();
		}
		refresh();
	}

	private void unbind() {
		if (_bound) {
			_bound = false;
			_folio.getChangedSignal().remove(_folioChangedHandler);
			watchOperation(null);
			cancelPreviewRequest();
		}
	}

	/**
	 * Brings the texts, the state and the watched operation up to date with the folio.
	 */
	private void refresh() {
		if (!_bound) {
			return;
		}
		watchOperation(_folio.getCurrentStateChangingOperation());

		_titleView.setText(Strings.nullToEmpty(_folio.getMagazineTitle()));
		_titleView.setDefaultColor();
		_subtitleView.setText(Strings.nullToEmpty(_folio.getFolioNumber()));
		_subtitleView.setDarkColor();

		Action action = getAction();
		switch (action) {
			case UPDATE:
				showState(R.string.cover_state_update, R.drawable.cover_state_download, true);
				break;
			case VIEW:
				showState(R.string.cover_state_view, R.drawable.cover_state_view, true);
				break;
			case PAUSE:
				showState(R.string.cover_state_pause, R.drawable.cover_state_busy, false);
				break;
			case RESUME:
				showState(R.string.cover_state_resume, R.drawable.cover_state_paused, true);
				break;
			case DOWNLOAD:
				showState(R.string.cover_state_download, R.drawable.cover_state_download, true);
				break;
			case BUY:
				showState(R.string.cover_state_buy, R.drawable.cover_state_buy, true);
				String price = _folio.getPrice();
				if (!Strings.isNullOrEmpty(price)) {
					_stateView.setText(price);
				}
				break;
			default:
				Operation<?> operation = _folio.getCurrentStateChangingOperation();
				if (operation instanceof FolioPurchase) {
					showState(R.string.cover_state_purchasing, R.drawable.cover_state_busy, false);
				} else if (operation instanceof FolioArchive) {
					showState(R.string.cover_state_archiving, R.drawable.cover_state_busy, false);
				} else {
					showState(R.string.cover_state_unavailable, R.drawable.cover_state_busy, false);
				}
				break;
		}

		updateProgress();
	}

	private void showState(int textId, int backgroundId, boolean actionable) {
		_stateView.setText(textId);
		_stateView.setBackgroundResource(backgroundId);
		if (actionable) {
			_stateView.setHighlightColor();
		} else {
			_stateView.setDefaultColor();
		}
	}

	/**
	 * Shows the download's progress while the folio has one, viewable or not.
	 */
	private void updateProgress() {
		Operation<?> operation = _bound ? _folio.getCurrentStateChangingOperation() : null;
		if (operation instanceof BaseFolioDownload) {
			FolioDownloadProgress progress = ((BaseFolioDownload<?>) operation).getProgress();
			long total = progress.getTotalBytes();
			int value = total > 0 ? (int) (progress.getBytesDownloaded() * _progressBar.getMax() / total) : 0;
			_progressBar.setProgress(Math.min(value, _progressBar.getMax()));
			_progressBar.setVisibility(View.VISIBLE);
		} else {
			_progressBar.setVisibility(View.GONE);
		}
	}

	/**
	 * In the order FolioApiService reports folio states: an installed folio whose server version
	 * changed is updated (the library refresh brings the new version, as the JS library's
	 * isUpdatable); a viewable folio opens even while its download goes on; a download pauses or
	 * resumes; then download, then buy.
	 */
	private Action getAction() {
		Operation<?> operation = _folio.getCurrentStateChangingOperation();
		if (_folio.isInstalled() && _folio.canUpdate()) {
			return Action.UPDATE;
		}
		if (_folio.isViewable()) {
			return Action.VIEW;
		}
		if (operation instanceof BaseFolioDownload) {
			OperationState state = operation.getState();
			if (state == OperationState.INITIALIZED || state == OperationState.ACTIVE) {
				return Action.PAUSE;
			}
			return Action.RESUME;
		}
		if (_folio.canDownload()) {
			return Action.DOWNLOAD;
		}
		if (_folio.canPurchase()) {
			return Action.BUY;
		}
		return Action.NONE;
	}

	/**
	 * Moves the progress and state handlers to the given operation (null: none).
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void watchOperation(Operation<?> operation) {
		if (operation == _watchedOperation) {
			return;
		}
		if (_watchedOperation != null) {
			((Signal) _watchedOperation.getProgressSignal()).remove(_progressHandler);
			((Signal) _watchedOperation.getStateChangeSignal()).remove(_operationStateHandler);
		}
		_watchedOperation = operation;
		if (operation != null) {
			((Signal) operation.getProgressSignal()).add(_progressHandler);
			((Signal) operation.getStateChangeSignal()).add(_operationStateHandler);
		}
	}

	// ============================================================================================
	// Preview

	private void requestPreview() {
		if (_coverWidth <= 0 || (_coverWidth == _previewWidth && (_previewFuture != null || _previewBitmap != null))) {
			return;
		}
		cancelPreviewRequest();
		_previewWidth = _coverWidth;
		FolioPreviewProvider.RequestFuture future = _previewProvider.getPreviewFuture(
			new PreviewDescriptor(_folio, Orientation.PORTRAIT, _coverWidth), _loadPriorityGenerator.getNext());
		_previewFuture = future;
		future.getDoneSignal().add(_previewDoneHandler);
		_previewProvider.submit(future);
	}

	private void cancelPreviewRequest() {
		if (_previewFuture != null) {
			FolioPreviewProvider.RequestFuture future = _previewFuture;
			_previewFuture = null;
			// A future that already completed is not cancelled; its bitmap is released by the done
			// handler, which finds it is no longer wanted.
			future.cancel(true);
		}
	}

	private void showPreview(RefCountedBitmap bitmap) {
		clearPreview();
		_previewBitmap = bitmap;
		_imageView.setImageBitmap(bitmap.getBitmap());
	}

	private void clearPreview() {
		_imageView.setImageDrawable(null);
		if (_previewBitmap != null) {
			_previewBitmap.release();
			_previewBitmap = null;
		}
		_previewWidth = 0;
	}

	// ============================================================================================
	// Actions

	private void startOperation(Operation<?> operation) {
		try {
			operation.start(_executor);
		} catch (Operation.DoubleStartException e) {
			DpsLog.w(DpsLogCategory.LIBRARY_VIEW, e, "Operation [%s] was already started.", operation);
		}
	}

	private final OnClickListener _clickListener = new OnClickListener() {
		@Override
		public void onClick(View view) {
			if (_folio == null) {
				return;
			}
			final Folio folio = _folio;
			Operation<?> operation = folio.getCurrentStateChangingOperation();
			switch (getAction()) {
				case UPDATE:
					_alertUtils.warnUserIfMeteredConnectionBeforeDownload(new Runnable() {
						@Override
						public void run() {
							if (folio.canUpdate()) {
								startOperation(_operationFactory.createFolioUpdate(folio));
							}
						}
					}, null);
					break;
				case VIEW:
					_folioOpenController.openFolio(folio);
					break;
				case PAUSE:
					operation.pause();
					break;
				case RESUME:
					operation.resume();
					break;
				case DOWNLOAD:
					_alertUtils.warnUserIfMeteredConnectionBeforeDownload(new Runnable() {
						@Override
						public void run() {
							// The user may have answered after another operation started.
							if (folio.isNewStateChangingOperationAllowed()) {
								startOperation(_operationFactory.createFolioDownload(folio));
							}
						}
					}, null);
					break;
				case BUY:
					if (getContext() instanceof PurchasingActivity) {
						startOperation(_operationFactory.createFolioPurchase(folio, (PurchasingActivity) getContext()));
					}
					break;
				default:
					break;
			}
		}
	};

	private final OnLongClickListener _longClickListener = new OnLongClickListener() {
		@Override
		public boolean onLongClick(View view) {
			if (_folio == null) {
				return false;
			}
			Operation<?> operation = _folio.getCurrentStateChangingOperation();
			if (operation instanceof BaseFolioDownload) {
				operation.cancel();
				return true;
			}
			if (_folio.canArchive()) {
				startOperation(_operationFactory.createFolioArchive(_folio));
				return true;
			}
			return false;
		}
	};

	// ============================================================================================
	// Signal handlers (held here: signals keep their handlers weakly)

	private final Runnable _refreshRunnable = new Runnable() {
		@Override
		public void run() {
			refresh();
		}
	};

	private final Runnable _progressRunnable = new Runnable() {
		@Override
		public void run() {
			updateProgress();
		}
	};

	private final Signal.Handler<List<PropertyChange<Folio>>> _folioChangedHandler = new Signal.Handler<List<PropertyChange<Folio>>>() {
		@Override
		public void onDispatch(List<PropertyChange<Folio>> changes) {
			boolean newPreview = false;
			for (PropertyChange<Folio> change : changes) {
				if (change.getPropertyName().equals("portraitPreviewVersion")) {
					newPreview = true;
				}
			}
			final boolean reloadPreview = newPreview;
			_threadUtils.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (reloadPreview && _bound) {
						clearPreview();
						cancelPreviewRequest();
						requestPreview();
					}
					refresh();
				}
			});
		}
	};

	/**
	 * Progress comes often; only the latest pending update is kept.
	 */
	@SuppressWarnings("rawtypes")
	private final Signal.Handler _progressHandler = new Signal.Handler() {
		@Override
		public void onDispatch(Object operation) {
			_threadUtils.postOnUiThread(_progressRunnable, 0, true);
		}
	};

	/**
	 * A pause, resume or failure changes the label.
	 */
	@SuppressWarnings("rawtypes")
	private final Signal.Handler _operationStateHandler = new Signal.Handler() {
		@Override
		public void onDispatch(Object operation) {
			_threadUtils.postOnUiThread(_refreshRunnable, 0, true);
		}
	};

	private final Signal.Handler<FolioPreviewProvider.RequestFuture> _previewDoneHandler = new Signal.Handler<FolioPreviewProvider.RequestFuture>() {
		@Override
		public void onDispatch(final FolioPreviewProvider.RequestFuture future) {
			future.getDoneSignal().remove(this);
			if (future.isCancelled()) {
				return;
			}
			RefCountedBitmap bitmap = null;
			try {
				bitmap = future.get();
			} catch (InterruptedException e) {
				bitmap = null;
			} catch (ExecutionException e) {
				DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, e, "Preview [%s] failed.", future.getDescriptor());
				bitmap = null;
			}
			// The fulfiller only holds the bitmap while this handler runs; keep it.
			if (bitmap != null) {
				bitmap.retain();
			}
			final RefCountedBitmap preview = bitmap;
			_threadUtils.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (future != _previewFuture) {
						// No longer wanted: this view moved on to another folio or width.
						if (preview != null) {
							preview.release();
						}
						return;
					}
					_previewFuture = null;
					if (preview != null) {
						showPreview(preview);
						_previewWidth = future.getDescriptor().dimensions.width;
					}
				}
			});
		}
	};
}
