package jp.co.sylalio.bepal.android.folioview.cache;

import com.google.common.base.Charsets;
import com.google.common.io.Files;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javax.inject.Inject;
import javax.inject.Singleton;

import jp.co.sylalio.bepal.android.debug.log.DpsLog;
import jp.co.sylalio.bepal.android.debug.log.DpsLogCategory;
import jp.co.sylalio.bepal.android.foliomodel.parser.FolioReaderException;
import jp.co.sylalio.bepal.android.foliomodel.parser.FolioXmlReader;
import jp.co.sylalio.bepal.android.model.vo.ArticleDescriptor;

/**
 * Lets an article be shown from the manifest fetched for instant viewing before the article
 * itself is downloaded and parsed. When that manifest is saved, a small marker next to it records
 * the binding it is to be read with; the article view then reads the manifest through the marker.
 */
@Singleton
public class ArticleCacheUtilities {
    /**
     * The marker file beside the article's Folio.xml; it holds "right" or "left" (the binding).
     */
    private static final String CACHE_MARKER_NAME = ".articlecache";
    private static final String MANIFEST_NAME = "Folio.xml";
    private static final String RIGHT_BINDING = "right";
    private static final String LEFT_BINDING = "left";

    @Inject
    FolioXmlReader _folioXmlReader;

    @Inject
    public ArticleCacheUtilities() {
    }

    /**
     * Marks the just saved manifest of the article at root as a cache to display from. The
     * manifest itself is left untouched (the caller still reads it).
     */
    public void postProcessManifestFile(File manifest, File root, boolean isRightBinding) {
        if (manifest == null || root == null || !manifest.exists()) {
            return;
        }
        try {
            Files.asCharSink(new File(root, CACHE_MARKER_NAME), Charsets.UTF_8).write(isRightBinding ? RIGHT_BINDING : LEFT_BINDING);
        }
        catch (IOException e) {
            DpsLog.w(DpsLogCategory.INSTANTVIEWING, e, "Unable to mark the cached manifest of [%s]", root);
        }
    }

    /**
     * The article as described by its cached manifest, or null when there is no cache or it
     * cannot be read.
     */
    public ArticleDescriptor readCachedArticleData(File root) {
        if (root == null) {
            return null;
        }
        File marker = new File(root, CACHE_MARKER_NAME);
        File manifest = new File(root, MANIFEST_NAME);
        if (!marker.isFile() || !manifest.isFile()) {
            return null;
        }
        try {
            boolean isRightBinding = Files.asCharSource(marker, Charsets.UTF_8).read().trim().equals(RIGHT_BINDING);
            return _folioXmlReader.readArticleFolioXml(new FileInputStream(manifest), root, isRightBinding);
        }
        catch (IOException e) {
            DpsLog.w(DpsLogCategory.INSTANTVIEWING, e, "Unable to read the cached manifest of [%s]", root);
        }
        catch (FolioReaderException e) {
            DpsLog.w(DpsLogCategory.INSTANTVIEWING, e, "Unable to parse the cached manifest of [%s]", root);
        }
        return null;
    }
}
