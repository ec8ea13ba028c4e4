package jp.co.sylalio.bepal.android.instantviewing;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import jp.co.sylalio.bepal.android.foliomodel.Asset;
import jp.co.sylalio.bepal.android.foliomodel.AudioOverlay;
import jp.co.sylalio.bepal.android.foliomodel.ButtonOverlay;
import jp.co.sylalio.bepal.android.foliomodel.HyperlinkOverlay;
import jp.co.sylalio.bepal.android.foliomodel.ImageOverlay;
import jp.co.sylalio.bepal.android.foliomodel.ImagePanOverlay;
import jp.co.sylalio.bepal.android.foliomodel.ImageSequenceOverlay;
import jp.co.sylalio.bepal.android.foliomodel.MultiStateOverlay;
import jp.co.sylalio.bepal.android.foliomodel.Overlay;
import jp.co.sylalio.bepal.android.foliomodel.ScrollableFrameOverlay;
import jp.co.sylalio.bepal.android.foliomodel.VideoOverlay;
import jp.co.sylalio.bepal.android.foliomodel.WebviewOverlay;
import jp.co.sylalio.bepal.android.foliomodel.parser.FolioXmlReader;
import jp.co.sylalio.bepal.android.model.Folio;
import jp.co.sylalio.bepal.android.signal.SignalFactory;
import jp.co.sylalio.bepal.android.utils.FileUtils;
import jp.co.sylalio.bepal.android.utils.factories.StreamFactory;

public class InstantDownloadUtils {

	@Inject InstantViewingUtils _instantViewingUtils;
	@Inject StreamFactory _streamFactory;
	@Inject FileUtils _fileUtils;
	@Inject FolioXmlReader _folioXmlReader;
	@Inject SignalFactory _signalFactory;
	
	/**
	 * Running byte total. It is set by resetProgress and grown by incBytesDownloaded and by each
	 * successful asset fetch.
	 */
	private long _bytesDownloaded = 0;

	// Size in bytes of a background download block.
	public final long BLOCKSIZE = 30000;
	
	private long _previousBlock = 0;
	
	/**
	 * If the previous count has reached or passed the file size, the count restarts at one
	 * BLOCKSIZE instead of the passed count. The previous block is always reset to 0.
	 */
	public void initBackgroundDownload(long previousBytesDownloaded, long asset_file_size)
	{
		if (asset_file_size  <= previousBytesDownloaded)
		{
			previousBytesDownloaded = BLOCKSIZE;
		}
		
		this.resetProgress(previousBytesDownloaded);
	}
	/**
	 * This also clears the previous block, so block tracking starts over on every reset.
	 */
	public void resetProgress(long bytesReadSoFar) {
		_bytesDownloaded = bytesReadSoFar;
		_previousBlock = 0;
	}
	public void incBytesDownloaded(long incrementBy) {
		_bytesDownloaded += incrementBy;
	}
	public long getBytesDownloaded()
	{
		return _bytesDownloaded;
	}
	
	public void setPreviousBlock(long block) {
		_previousBlock = block;
	}
	public long getPreviousBlock() {
		return _previousBlock;
	}
	
	
	/**
	 * Processes an Overlay object, downloading all/any assets referenced therein.
	 * 
	 * @param folio Folio being processed
	 * @param _overlay overlay with assets to get
	 * @return whether the overlay's referenced assets were/are downloaded and available
	 */
	public boolean handleOverlays(final Folio folio, final Overlay _overlay)
	{
		// Overlay types not matched below, and a null overlay, fall through and count as success.
		boolean isOverlaySuccess = true;
		if (_overlay instanceof ImageOverlay) {
			ImageOverlay i = (ImageOverlay)_overlay;
			isOverlaySuccess = handleImageOverlay(folio, i);
		}
		else if (_overlay instanceof AudioOverlay) {
			AudioOverlay a = (AudioOverlay)_overlay;
			isOverlaySuccess = handleAudioOverlay(folio, a);
		}
		else if (_overlay instanceof VideoOverlay) {
			VideoOverlay v = (VideoOverlay)_overlay;
			isOverlaySuccess = handleVideoOverlay(folio, v);
		}
		else if (_overlay instanceof ButtonOverlay) {
			ButtonOverlay b = (ButtonOverlay)_overlay;
			isOverlaySuccess = handleButtonOverlay(folio, b);
		}
		else if (_overlay instanceof HyperlinkOverlay) {
			HyperlinkOverlay h = (HyperlinkOverlay)_overlay;
			isOverlaySuccess = handleHyperlinkOverlay(folio, h);
		}
		else if (_overlay instanceof WebviewOverlay) {
			WebviewOverlay w = (WebviewOverlay)_overlay;
			isOverlaySuccess = handleWebviewOverlay(folio, w);
		}
		else if (_overlay instanceof MultiStateOverlay) {
			MultiStateOverlay m = (MultiStateOverlay)_overlay;
			isOverlaySuccess = handleMultiStateOverlay(folio, m);
		}
		else if (_overlay instanceof ScrollableFrameOverlay) {
			ScrollableFrameOverlay s = (ScrollableFrameOverlay)_overlay;
			isOverlaySuccess = handleScrollableFrameOverlay(folio, s);
		}
		else if (_overlay instanceof ImagePanOverlay) {
			ImagePanOverlay i = (ImagePanOverlay)_overlay;
			isOverlaySuccess = handleImagePanOverlay(folio, i);
		}
		else if (_overlay instanceof ImageSequenceOverlay) {
			ImageSequenceOverlay i = (ImageSequenceOverlay)_overlay;
			isOverlaySuccess = handleImageSequenceOverlay(folio, i);
		}
		return isOverlaySuccess;
	}
	
	/**
	 * Image overlays consist of four Asset objects:
	 *	portrait and landscape assets, and PDF thumbnails for both.
	 *	
	 * @param folio Folio being processed
	 * @param _image image overlay to get assets from
	 * @return whether all four assets were downloaded successfully
	 */
	private boolean handleImageOverlay(final Folio folio, final ImageOverlay _image)
	{
		return handleAssets(folio, _image.portraitAsset, _image.portraitPdfThumbnail,
				_image.landscapeAsset, _image.landscapePdfThumbnail);
	}
	
	private boolean handleAudioOverlay(final Folio folio, final AudioOverlay _audio)
	{
		// Every step runs even after a failure, so all assets are still attempted. The flag only
		// records whether any step failed.
		boolean isOverlayDownloadSuccessful = true;
		
		if (!handleOverlayAssetUri(folio, _audio.uri)) { isOverlayDownloadSuccessful = false; }
		if (!handleAssets(folio, _audio.portraitPlayAssets) ) { isOverlayDownloadSuccessful = false; }
		if (!handleAssets(folio, _audio.portraitPauseAssets)) { isOverlayDownloadSuccessful = false; }
		if (!handleAssets(folio, _audio.landscapePlayAssets) ) { isOverlayDownloadSuccessful = false; }
		if (!handleAssets(folio, _audio.landscapePauseAssets) ) { isOverlayDownloadSuccessful = false; }
		
		return isOverlayDownloadSuccessful;
	}
	
	private boolean handleVideoOverlay(final Folio folio, final VideoOverlay _video)
	{
		return handleOverlayAssetUri(folio, _video.uri);
	}
	
	private boolean handleButtonOverlay(final Folio folio, final ButtonOverlay _button)
	{
		return handleAssets(folio, _button.portraitDisabledAsset, _button.portraitDownAsset,
				_button.portraitNormalAsset, _button.portraitSelectedAsset,
				_button.landscapeDisabledAsset, _button.landscapeDownAsset,
				_button.landscapeNormalAsset, _button.landscapeSelectedAsset);
	}
	
	private boolean handleHyperlinkOverlay(final Folio folio, final HyperlinkOverlay _hyperlink)
	{
		boolean isOverlayDownloadSuccessful = true;
		
		// As with audio, all three Uris are tried regardless of earlier failures.
		if (!handleOverlayAssetUri(folio, _hyperlink.uri)) { isOverlayDownloadSuccessful = false; }
		if (!handleOverlayAssetUri(folio, _hyperlink.downStateAssetUri)) { isOverlayDownloadSuccessful = false; }
		if (!handleOverlayAssetUri(folio, _hyperlink.upStateAssetUri)) { isOverlayDownloadSuccessful = false; }
		
		return isOverlayDownloadSuccessful;
	}

	private boolean handleWebviewOverlay(final Folio folio, final WebviewOverlay _webView)
	{
		return handleOverlayAssetUri(folio, _webView.uri);
	}
	
	/**
	 * MultiState overlays are very deep.  They contain a mapping of names to States, each
	 *	of which contain lists of child overlays.  Each of these overlays has its own
	 *	downloadable asset (or assets).  
	 *	So unpack the State objects, then call our recursive handleOverlays method on each 
	 *	referenced portrait and landscape child overlay.
	 * 
	 * @param folio Folio being processed
	 * @param _multiState MultiState overlay object providing assets in its numerous children
	 * @return whether ALL children's assets were successfully downloaded
	 */
	private boolean handleMultiStateOverlay(final Folio folio, final MultiStateOverlay _multiState)
	{
		boolean isOverlayDownloaded = true;

		List<MultiStateOverlay.State> allStates = new ArrayList<MultiStateOverlay.State>();
		// The states map and each child list are dereferenced, so none may be null. Empty ones are
		// skipped and leave the result true.
		if (!_multiState.states.isEmpty()) {
			allStates.addAll(_multiState.states.values());
		
			for (final MultiStateOverlay.State state : allStates) {
				if (!state.portraitChildren.isEmpty()) {
					for (final Overlay _overlay : state.portraitChildren) {
						// This recursion has no depth limit or visited set, so child overlays must
						// form a tree that never leads back to an ancestor.
						if (!handleOverlays(folio,_overlay)) {
							isOverlayDownloaded = false;
						}
					}
				}
				if (!state.landscapeChildren.isEmpty()) {
					for (final Overlay _overlay : state.landscapeChildren) {
						if (!handleOverlays(folio,_overlay)) {
							isOverlayDownloaded = false;
						}
					}
				}
			}
		}
		
		return isOverlayDownloaded;
	}
	
	/**
	 * ScrollableFrames are similarly deep, but only go to one additional layer of children, 
	 *	not states.
	 * 
	 * @param folio Folio being processed
	 * @param _scrollable ScrollableFrameOverlay providing assets
	 * @return whether ALL children's assets were successfully downloaded
	 */
	private boolean handleScrollableFrameOverlay(final Folio folio, final ScrollableFrameOverlay _scrollable)
	{
		boolean isOverlayDownloaded = true;
		
		// Both child lists must be non-null. A failing child does not stop its siblings from being
		// fetched.
		if (!_scrollable.portraitChildren.isEmpty()) {
			for (final Overlay _overlay : _scrollable.portraitChildren) {
				if (!handleOverlays(folio,_overlay)) {
					isOverlayDownloaded = false;
				}
			}
		}
		if (!_scrollable.landscapeChildren.isEmpty()) {
			for (final Overlay _overlay : _scrollable.landscapeChildren) {
				if (!handleOverlays(folio,_overlay)) {
					isOverlayDownloaded = false;
				}
			}
		}
		
		return isOverlayDownloaded;
	}
	
	private boolean handleImagePanOverlay(final Folio folio, final ImagePanOverlay _imagePan)
	{
		return handleAssets(folio, _imagePan.portraitAsset,
				_imagePan.landscapeAsset);
	}
	
	private boolean handleImageSequenceOverlay(final Folio folio, final ImageSequenceOverlay _imageSequence)
	{
		boolean isOverlayDownloaded = true;
		
		if (!handleAssets(folio, _imageSequence.portraitAssets)) { isOverlayDownloaded = false; }
		if (!handleAssets(folio, _imageSequence.landscapeAssets)) { isOverlayDownloaded = false; }
		
		return isOverlayDownloaded;
	}
	
	/**
	 * A null array and null entries are skipped and count as success. With nothing to fetch, the
	 * result is true.
	 */
	private boolean handleAssets(final Folio folio, final Asset ... _assets)
	{
		boolean isDownloaded = true;
		if (null != _assets) {
			for (final Asset a : _assets) {
				if (null != a) {
					if (!handleOverlayAssetUri(folio, a.uri)) {
						isDownloaded = false;
					}
				}
			}
		}
		return isDownloaded;
	}
	/**
	 * This is the List form of the varargs overload above, with the same null and empty handling.
	 */
	private boolean handleAssets(final Folio folio, final List<Asset> _assets)
	{
		boolean isDownloaded = true;
		if (null != _assets) {
			for (final Asset a : _assets) {
				if (null != a) {
					if (!handleOverlayAssetUri(folio, a.uri)) {
						isDownloaded = false;
					}
				}
			}
		}
		return isDownloaded;
	}
	
	
	/**
	 * Gets an individual asset, given its Uri, and adds the bytes downloaded
	 *	to the progress total.
	 *	Broken out as the lowest-level-called method in this pipeline.
	 * 
	 * @param folio parent Folio
	 * @param uri Uri (w/file://) of the asset to download
	 * @return whether download was successful
	 */
	private boolean handleOverlayAssetUri(final Folio folio, final Uri uri)
	{		
		// A null Uri, a missing scheme or a non-file scheme returns true without any fetch or byte
		// change.
		boolean isAssetGetSuccessful = true; // returns true for non-file:// Uri schemes
		
		if ( null != uri && uri.getScheme() != null &&
				uri.getScheme().toLowerCase().contentEquals("file") ) {

			// A negative return means failure and adds nothing. Zero or more is added to the
			// running total even when earlier assets failed.
			long previousBytesDownloaded = _instantViewingUtils.backgroundDownloadAsset(folio, uri.getPath());
			if (previousBytesDownloaded < 0) {
				isAssetGetSuccessful = false;
			} else {
				_bytesDownloaded += previousBytesDownloaded;
			}
		}

		return isAssetGetSuccessful;
	}

	
}
