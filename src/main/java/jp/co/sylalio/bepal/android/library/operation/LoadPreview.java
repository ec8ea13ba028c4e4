/*
 * Finds the library preview image of one folio in one orientation in the image loader's disc
 * cache, downloading it synchronously when the cached file is missing. Once doWork finishes, it
 * exposes that file's absolute path. It runs as an Operation: the base class's run calls doWork on
 * an executor thread, and a failed download is thrown so the base class records it as a failure.
 */
package jp.co.sylalio.bepal.android.library.operation;

import android.graphics.Bitmap;
import android.os.Process;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileNotFoundException;

import javax.inject.Inject;

import jp.co.sylalio.bepal.android.debug.log.DpsLog;
import jp.co.sylalio.bepal.android.debug.log.DpsLogCategory;
import jp.co.sylalio.bepal.android.distribution.DistributionService;
import jp.co.sylalio.bepal.android.folioview.controller.FolioViewUtils;
import jp.co.sylalio.bepal.android.library.model.LibraryModel;
import jp.co.sylalio.bepal.android.model.Folio;
import jp.co.sylalio.bepal.android.model.Orientation;

public class LoadPreview extends Operation<Void> {

	@Inject
	DistributionService _distributionService;
	@Inject
	LibraryModel _libraryModel;
	@Inject
	FolioViewUtils _folioViewUtils;
	@Inject
	ImageLoader _imageloader;
	
	private Folio _folio;
	private Orientation _orientation;
	private String _previewImageURL;

	/**
	 * Loads the library preview image of a folio for the given orientation
	 * into the image loader's disc cache.
	 */
	protected LoadPreview(Folio folio, Orientation orientation, 
			int previewTimeout, int scrollThreshold) {
		// Passing false marks this operation as one that does not change the state of its
		// components.
		super(false); 
		_folio = folio;
		_orientation = orientation;
		_imageloader = ImageLoader.getInstance();
	}
	
    @Override
	public void postConstruct() {
		super.postConstruct();
		// This runs after the base postConstruct, so the signals already exist and the manager has
		// registered the operation before the folio, as owner, registers it.
		this.setOwner(_folio);
	}

	@Override
	protected void doWork() throws Throwable {
		String folioURL = _distributionService.getLibraryPreviewURL(_folio, _orientation);
        File cacheFile = _imageloader.getDiscCache().get(folioURL);
        
        // Only a missing cache file triggers a download; an existing file is reused as it is.
        if (!cacheFile.exists()) {
            DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Load Preview Operation] [%s] Starting download.", Process.myTid(), _folio.getId());
            Bitmap bitmap = _imageloader.loadImageSync(folioURL);
    		
    		if (bitmap == null) {
    			DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Load Preview Operation] [%s] download failed.", Process.myTid(), _folio.getId());
    			// A null bitmap means the load failed. This exception propagates to run, which
    			// stores it and moves the operation to FAILED.
    			throw new FileNotFoundException(_folio.getId()+ " download failed.");
    		}
    		else {
    			DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Load Preview Operation] [%s] download success.", Process.myTid(), _folio.getId());
    		}
        }
        // The path is recorded whether the file was already cached or just downloaded;
        // getPreviewImagePath returns null until this line has run.
        _previewImageURL = cacheFile.getAbsolutePath();
	}
	
	public String getPreviewImagePath() {
		return _previewImageURL;
	}
}
