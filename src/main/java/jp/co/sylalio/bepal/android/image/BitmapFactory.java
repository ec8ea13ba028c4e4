/*
 * Decodes image files and byte arrays into reference-counted bitmaps, drawing reusable bitmaps
 * from BitmapPool where possible. A decode first reads only the image bounds, then picks a
 * power-of-two sample size that keeps the larger side within MAX_BITMAP_SIZE. At sample size 1 it
 * decodes into a pooled bitmap of exactly that size; otherwise it decodes into a fresh bitmap that
 * the pool then wraps. When instant viewing applies and the file is absent, raster bytes are
 * downloaded on demand and decoded instead. The class also scales and copies bitmaps into
 * pool-tracked wrappers and passes release requests on to the pool.
 */
package jp.co.sylalio.bepal.android.image;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.DisplayMetrics;

import javax.inject.Inject;
import javax.inject.Singleton;

import jp.co.sylalio.bepal.android.MainApplication;
import jp.co.sylalio.bepal.android.configuration.SettingsService;
import jp.co.sylalio.bepal.android.content.MemoryManager;
import jp.co.sylalio.bepal.android.content.delegates.IContentLifecycle;
import jp.co.sylalio.bepal.android.debug.log.DpsLog;
import jp.co.sylalio.bepal.android.debug.log.DpsLogCategory;
import jp.co.sylalio.bepal.android.foliomodel.Asset;
import jp.co.sylalio.bepal.android.foliomodel.Dimension;
import jp.co.sylalio.bepal.android.foliomodel.Overlay;
import jp.co.sylalio.bepal.android.folioview.model.FolioViewModel;
import jp.co.sylalio.bepal.android.instantviewing.InstantViewingUtils;
import jp.co.sylalio.bepal.android.model.Article;
import jp.co.sylalio.bepal.android.model.Folio;
import jp.co.sylalio.bepal.android.utils.BitmapUtils;
import jp.co.sylalio.bepal.android.utils.DeviceUtils;
import jp.co.sylalio.bepal.android.utils.FileUtils;

@Singleton
public class BitmapFactory {

	@Inject
	BitmapPool _bitmapPool;
	@Inject
	BitmapUtils _bitmapUtils;
	@Inject
	FileUtils _fileUtils;
	@Inject
	SettingsService _settingService;
	@Inject
	FolioViewModel _model;
	@Inject
	InstantViewingUtils _instantViewingUtils;
	@Inject
	MemoryManager _memoryManager;

	@Inject
	public BitmapFactory() {
		// Injecting here fills the fields even when the object is created with new rather than
		// through the graph.
		MainApplication.getApplication().getApplicationGraph().inject(this);
	}

	/**
	 * Computed once at class load from the system display metrics, so the value is either 2048 or
	 * 4096.
	 */
	public static final int MAX_BITMAP_SIZE = getMaxBitmapSize();

	/**
	 * Returns the options object with the decoded bitmap, or null on failure, stored in inBitmap.
	 * A caller can pass those options back so a later decode of an asset the same size writes into
	 * that bitmap.
	 */
	public android.graphics.BitmapFactory.Options decodeAssetWithoutBitmapPool(
			Article article,
			Overlay overlay,
			IContentLifecycle.LifecycleState lifecycleState, final Asset asset,
			android.graphics.BitmapFactory.Options options) {
		android.graphics.BitmapFactory.Options retOptions = options;
		// With no options supplied there is no bitmap to reuse, so fresh mutable options get a
		// sample size derived from the asset's dimensions.
		if (retOptions == null) {
			retOptions = new android.graphics.BitmapFactory.Options();
			retOptions.inMutable = true;
			retOptions.inSampleSize = getMinimumInSampleSize(asset.size);
		} else if (retOptions.inBitmap != null) {
			// The held bitmap is kept only when the decode is unscaled and its size equals the
			// asset's. For example, a 1024x768 asset with a 1024x768 inBitmap at sample size 1
			// keeps it; any mismatch recycles it and recomputes the sample size.
			if (retOptions.inSampleSize != 1
					|| asset.size.width != retOptions.inBitmap.getWidth()
					|| asset.size.height != retOptions.inBitmap.getHeight()) {
				retOptions.inBitmap.recycle();
				retOptions.inBitmap = null;
				retOptions.inSampleSize = getMinimumInSampleSize(asset.size);
			}
		}
		Bitmap bitmap = null;

		final String imagePath = asset.uri.getPath();
		try {
			bitmap = android.graphics.BitmapFactory.decodeFile(imagePath,
					retOptions);
			if (article.getFolio().isInstantViewable()
					&& !_fileUtils.pathExists(imagePath)) {
				byte[] rasterData = _instantViewingUtils
						.onDemandDownloadRasterAsset(imagePath);
				if (rasterData != null) {
					bitmap = android.graphics.BitmapFactory.decodeByteArray(
							rasterData, 0, rasterData.length, retOptions);
				}
			} else {
				bitmap = android.graphics.BitmapFactory.decodeFile(imagePath,
						retOptions);
			}
		} catch (final OutOfMemoryError oome) {
			// The error is swallowed after notifying the memory manager with the overlay and
			// lifecycle state, and the options are still returned.
			_memoryManager.onOutOfMemory(overlay, lifecycleState);
		}

		retOptions.inBitmap = bitmap;

		return retOptions;
	}

	/**
	 * Returns null, after logging, when the download yields nothing, the pool has no matching
	 * bitmap, or the decode did not reuse the pooled bitmap.
	 */
	public RefCountedBitmap decodeFile(final String pathName) {
		RefCountedBitmap refBitmap = null;
		// The normalized path is used for both the existence check and the decode, so both see the
		// same file name.
		String normalizedPath = _fileUtils
				.normalizeUnicodeInFilePath(pathName);
		boolean isDownLoadable = isInstantViewable()
				&& !_fileUtils.pathExists(normalizedPath);
		// Downloaded bytes go through decodeByteArray, which applies the same sizing and pooling
		// rules.
		if (isDownLoadable) {
			byte[] rasterData = _instantViewingUtils
					.onDemandDownloadRasterAsset(normalizedPath);
			if (rasterData != null) {
				refBitmap = decodeByteArray(rasterData, 0, rasterData.length);
			}
		} else {
			final Dimension dim = getDimensions(normalizedPath);
			final int inSampleSize = getMinimumInSampleSize(dim);
			final Dimension scaledDim = getScaledDimensions(dim, inSampleSize);
			// Pool lookup is by exact dimensions, so only unscaled images are decoded into a
			// pooled bitmap. Scaled images are decoded fresh and then registered with the pool
			// through refCountBitmap.
			if (inSampleSize == 1) {
				refBitmap = _bitmapPool.getBitmap(scaledDim, Bitmap.Config.ARGB_8888,
						false);
				if (refBitmap != null) {
					final android.graphics.BitmapFactory.Options options = _bitmapUtils
							.createOptionsToRecycle(refBitmap.getBitmap(),
									inSampleSize);
					final Bitmap bmp = android.graphics.BitmapFactory
							.decodeFile(normalizedPath, options);
					// The decode only counts if it reused the pooled bitmap.
					if (bmp != null && bmp == refBitmap.getBitmap()) {
						refBitmap.setOptions(options);
					} else {
						// Releasing drops the reference taken from the pool, so the failed wrapper
						// is not handed to the caller.
						refBitmap.release();
						refBitmap = null;
					}
				}
			} else {
				final android.graphics.BitmapFactory.Options options = _bitmapUtils
						.createOptionsToRecycle(null, inSampleSize);
				final Bitmap bmp = android.graphics.BitmapFactory.decodeFile(
						normalizedPath, options);
				refBitmap = _bitmapPool.refCountBitmap(bmp, options);
			}
		}
		if (refBitmap == null) {
			DpsLog.e(DpsLogCategory.BITMAP_POOLING,
					"BitmapFactory.decodeFile failed.");
		}
		return refBitmap;
	}

	/**
	 * Same flow as the local-file branch of decodeFile, but reads from data between offset and
	 * offset+length.
	 */
	public RefCountedBitmap decodeByteArray(final byte[] data, final int offset,
			final int length) {
		RefCountedBitmap refBitmap = null;
		final Dimension dim = getDimensions(data, offset, length);
		final int inSampleSize = getMinimumInSampleSize(dim);
		final Dimension scaledDim = getScaledDimensions(dim, inSampleSize);
		if (inSampleSize == 1) {
			refBitmap = _bitmapPool.getBitmap(scaledDim, Bitmap.Config.ARGB_8888,
					false);
			if (refBitmap != null) {
				final android.graphics.BitmapFactory.Options options = _bitmapUtils
						.createOptionsToRecycle(refBitmap.getBitmap(), 1);
				final Bitmap bmp = android.graphics.BitmapFactory
						.decodeByteArray(data, offset, length, options);
				// The decode only counts if it reused the pooled bitmap.
				if (bmp != null && bmp == refBitmap.getBitmap()) {
					refBitmap.setOptions(options);
				} else {
					DpsLog.e(DpsLogCategory.BITMAP_POOLING,
							"BitmapFactory.decodeByteArray failed.");
					refBitmap.release();
					refBitmap = null;
				}
			}
		} else {
			final android.graphics.BitmapFactory.Options options = _bitmapUtils
					.createOptionsToRecycle(null, inSampleSize);
			final Bitmap bmp = android.graphics.BitmapFactory.decodeByteArray(
					data, offset, length, options);
			refBitmap = _bitmapPool.refCountBitmap(bmp, options);
		}
		if (refBitmap == null) {
			DpsLog.e(DpsLogCategory.BITMAP_POOLING,
					"BitmapFactory.decodeFile failed.");
		}
		return refBitmap;
	}

	public int getMinimumInSampleSize(final Dimension dim) {
		int inSampleSize = 1;

		// Smallest power of two that brings the larger side within MAX_BITMAP_SIZE
		if (dim.width > MAX_BITMAP_SIZE || dim.height > MAX_BITMAP_SIZE) {
			// Example with MAX_BITMAP_SIZE 2048 and a 5000x3000 image: ceil(5000/2048) is 3,
			// log2(3) is about 1.58 and rounds up to 2, and 2^2 gives 4, so the decode is
			// 1250x750. When both sides are equal, the height branch is used.
			int roundedPowerOfTwoScale = ((int) Math.ceil((Math
					.log((int) (dim.width > dim.height ? Math
							.ceil((double) dim.width / (double) MAX_BITMAP_SIZE)
							: Math.ceil((double) dim.height
									/ (double) MAX_BITMAP_SIZE))) / Math
					.log(2.0))));
			inSampleSize = (int) Math.pow(2.0, roundedPowerOfTwoScale);
		}

		return inSampleSize;
	}

	/**
	 * Integer division truncates, so 3001/4 gives 750. At sample size 1 the same Dimension
	 * instance is returned, not a copy.
	 */
	public Dimension getScaledDimensions(final Dimension dim, final int inSampleSize) {
		if (inSampleSize < 1) {
			throw new IllegalArgumentException(
					"inSample size must be greater than 0");
		}
		Dimension scaledDim;
		if (inSampleSize == 1) {
			scaledDim = dim;
		} else {
			scaledDim = new Dimension(dim.width / inSampleSize, dim.height
					/ inSampleSize);
		}
		return scaledDim;
	}

	/**
	 * Returns source unchanged when the size already matches. Otherwise it returns a new pooled
	 * bitmap with source drawn into it using bitmap filtering, and the original reference is not
	 * released here.
	 */
	public RefCountedBitmap createScaledBitmap(RefCountedBitmap source,
			final int scaledWidth, final int scaledHeight) {
		final Bitmap bitmap = source.getBitmap();
		final int originalWidth = bitmap.getWidth();
		final int originalHeight = bitmap.getHeight();
		if (scaledWidth != originalWidth || scaledHeight != originalHeight) {
			source = _bitmapPool.getBitmap(new Dimension(scaledWidth, scaledHeight),
					Bitmap.Config.ARGB_8888, false);
			if (source == null) {
				DpsLog.e(DpsLogCategory.BITMAP_POOLING,
						"BitmapFactory.createScaledBitmap failed.");
				return null;
			}
			final Canvas canvas = new Canvas();
			final Paint paint = new Paint();
			paint.setFilterBitmap(true);
			canvas.setBitmap(source.getBitmap());
			canvas.drawBitmap(bitmap, null, new Rect(0, 0, scaledWidth,
					scaledHeight), paint);
			source.setOptions(null);
		}
		return source;
	}

	/**
	 * Returns null for a null src. When the pool reports it cannot fit another bitmap of src's
	 * size and config, it is drained first. The pool then wraps a copy with the same config and
	 * mutability, leaving the caller's src untouched.
	 */
	public RefCountedPdfBitmap copyAndCreateRefCountedPdfBitmap(Bitmap src) {
		RefCountedPdfBitmap refBitmap = null;
		if (src != null) {
			if (!_bitmapPool.canCreateBitmap(src.getWidth(), src.getHeight(),
					src.getConfig())) {
				_bitmapPool.drain();
			}
			src = src.copy(src.getConfig(), src.isMutable());
			final android.graphics.BitmapFactory.Options options = _bitmapUtils
					.createOptionsToRecycle(src, 1);
			refBitmap = _bitmapPool.refCountPdfBitmap(src, options);
		}
		return refBitmap;
	}

	public void releaseResources(boolean notifyUser) {
		_bitmapPool.releaseResources(notifyUser);
	}

	private Dimension getDimensions(final String pathName) {
		android.graphics.BitmapFactory.Options options = new android.graphics.BitmapFactory.Options();
		// Bounds-only decoding reads the image header without allocating pixels, so the sample
		// size can be chosen before the real decode.
		options.inJustDecodeBounds = true;
		android.graphics.BitmapFactory.decodeFile(pathName, options);
		return new Dimension(options.outWidth, options.outHeight);
	}

	private Dimension getDimensions(final byte[] data, final int offset,
			final int length) {
		android.graphics.BitmapFactory.Options options = new android.graphics.BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		android.graphics.BitmapFactory.decodeByteArray(data, offset, length,
				options);
		return new Dimension(options.outWidth, options.outHeight);
	}

	@Inject
	static DeviceUtils _deviceUtils;

	/**
	 * Uses Resources.getSystem(), so no application context is needed during class initialization.
	 * A 1080x1920 screen gives 2048, and a 1600x2560 screen gives 4096.
	 */
	private static int getMaxBitmapSize() {

		int returnSize = 2048;
		DisplayMetrics display = Resources.getSystem().getDisplayMetrics();
		final int d = Math.max(display.widthPixels, display.heightPixels);

		// Screens larger than 4096 are not supported and are capped at 4096
		if (d > 2048) {
			if (d > 2048 && d <= 4096) {
				returnSize = 4096;
			} else {
				DpsLog.e(DpsLogCategory.BITMAP_POOLING,
						"BitmapFactory.getMaxBitmapSize NOT SUPPORTED(%d)",
						d);
				returnSize = 4096;
			}
		}

		DpsLog.v(DpsLogCategory.BITMAP_POOLING,
				"BitmapFactory.getMaxBitmapSize = %d", returnSize);
		return returnSize;
	}

	/**
	 * True only when the instant-viewing setting is on, the model exists, and its current folio
	 * exists and is instant-viewable. decodeAssetWithoutBitmapPool instead checks the article's
	 * own folio.
	 */
	private boolean isInstantViewable() {
		boolean isInstantViewable = false;
		if (_settingService.isInstantViewingTurnedOn()) {
			if (_model != null) {
				Folio folio = _model.getCurrentFolio();
				if (folio != null) {
					isInstantViewable = folio.isInstantViewable();
				}
			}
		}
		return isInstantViewable;
	}
}
