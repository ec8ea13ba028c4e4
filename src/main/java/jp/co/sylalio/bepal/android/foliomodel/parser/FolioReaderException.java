package jp.co.sylalio.bepal.android.foliomodel.parser;

import jp.co.sylalio.bepal.android.debug.log.DpsLog;
import jp.co.sylalio.bepal.android.debug.log.DpsLogCategory;

public class FolioReaderException extends Exception {
    private static final long serialVersionUID = -857706129862830410L;

    /**
     * Constructor
     * @param detailMessage The message which describes the problem
     */
    public FolioReaderException(String detailMessage) {
        super(detailMessage);
        // Logging happens in the constructor, so each instance is logged once when created,
        // whether or not it is later thrown or caught.
        DpsLog.e(DpsLogCategory.FOLIO_PROCESSING, detailMessage);
    }
    
    /**
     * Constructor
     * @param throwable The root cause of the exception
     */
    public FolioReaderException(Throwable throwable) {
        super(throwable);
        DpsLog.e(DpsLogCategory.FOLIO_PROCESSING, throwable);
    }
}
