/*
 * Writes the OrmLite table configuration for a fixed set of persisted classes into a file named
 * ormlite_config.txt, when run as a standalone Java program through main.
 */
import com.j256.ormlite.android.apptools.OrmLiteConfigUtil;

import jp.co.sylalio.bepal.android.library.operation.FolioArchive;
import jp.co.sylalio.bepal.android.library.operation.FolioDownload;
import jp.co.sylalio.bepal.android.library.operation.FolioUpdate;
import jp.co.sylalio.bepal.android.library.operation.SectionDownload;
import jp.co.sylalio.bepal.android.library.operation.SectionUpdate;
import jp.co.sylalio.bepal.android.library.preview.FolioPreviewRecord;
import jp.co.sylalio.bepal.android.model.Article;
import jp.co.sylalio.bepal.android.model.Folio;
import jp.co.sylalio.bepal.android.model.OtherFolioPart;
import jp.co.sylalio.bepal.android.model.Section;
import jp.co.sylalio.bepal.android.model.Subscription;

public class ViewerDatabaseConfigUtil extends OrmLiteConfigUtil {

    /**
     * Every class whose table configuration goes into the file; a persisted class left off this
     * list gets no entry in the written configuration.
     */
    private static final Class<?>[] CLASSES = new Class[]{
            FolioPreviewRecord.class,
            Folio.class,
            Article.class,
            Section.class,
            OtherFolioPart.class,
            SectionDownload.class,
            FolioDownload.class,
            FolioUpdate.class,
            FolioArchive.class,
            SectionUpdate.class,
            Subscription.class,
	};

    public static void main(String[] args) throws Exception {
        writeConfigFile("ormlite_config.txt", CLASSES);
    }
}
