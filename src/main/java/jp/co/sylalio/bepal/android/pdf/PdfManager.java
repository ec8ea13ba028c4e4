package jp.co.sylalio.bepal.android.pdf;

import com.adobe.reader.PdfLibrary;

import javax.inject.Inject;
import javax.inject.Singleton;

import jp.co.sylalio.bepal.android.MainApplication;
import jp.co.sylalio.bepal.android.utils.concurrent.BackgroundExecutor;

/**
 * This singleton exposes a single shared PdfLibrary instance for convenience.
 */
@Singleton
public class PdfManager {

    @Inject
    BackgroundExecutor _backgroundExecutor;

    @Inject
    public PdfManager() {

    }

    /**
     * Every PdfManager shares one static PdfLibrary, built on the first call. The application
     * context must already be available by then.
     */
    public PdfLibrary getPdfLibrary() {
        //Lazy, thread-safe initialization through the holder class idiom
        return PdfLibraryHolder.instance;
    }

    /**
     * Not loaded until getPdfLibrary() first reads instance.
     */
    private static class PdfLibraryHolder {

        public static final PdfLibrary instance = new PdfLibrary(MainApplication.getAppContext());

    }


}
