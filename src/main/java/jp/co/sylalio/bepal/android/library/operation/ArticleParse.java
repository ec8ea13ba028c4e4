/*
 * Reads the Folio.xml manifest in an article's root folder and applies the parsed descriptor to
 * that article, as an Operation whose doWork does the reading. The four collaborators arrive by
 * field injection, so they must be set before doWork runs. The constructor only records the
 * article and the binding flag, and sets the article as the operation's owner.
 */
package jp.co.sylalio.bepal.android.library.operation;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URISyntaxException;

import javax.inject.Inject;

import jp.co.sylalio.bepal.android.debug.log.DpsLog;
import jp.co.sylalio.bepal.android.debug.log.DpsLogCategory;
import jp.co.sylalio.bepal.android.foliomodel.parser.FolioReaderException;
import jp.co.sylalio.bepal.android.foliomodel.parser.FolioXmlReader;
import jp.co.sylalio.bepal.android.model.Article;
import jp.co.sylalio.bepal.android.model.vo.ArticleDescriptor;
import jp.co.sylalio.bepal.android.persistence.PersistenceManager;
import jp.co.sylalio.bepal.android.utils.FileUtils;
import jp.co.sylalio.bepal.android.utils.factories.StreamFactory;

public class ArticleParse extends Operation<Void>
{
    private Article _article = null;

    @Inject
    FolioXmlReader _folioXmlReader;
    @Inject
    StreamFactory _streamFactory;
    @Inject
    FileUtils _fileUtils;
    @Inject
    PersistenceManager _persistenceManager;
    /**
     * Passed unchanged to readArticleFolioXml.
     */
    boolean _isRightBinding = false;

    /**
     * Parses the Folio.xml of an article.
     * @param article
     * @param isRightBinding 右とじかどうか
     */
    public ArticleParse(Article article, boolean isRightBinding)
    {
        super(true);
        _article = article;
        _isRightBinding = isRightBinding;
        setOwner(article);
    }

    @Override
    public void doWork() throws FileNotFoundException, URISyntaxException, FolioReaderException, Throwable
    {
        try {
            File transformFile;
            File root = _article.getRoot();
            // The manifest path is the article root's absolute path plus "Folio.xml"; for example,
            // a root of /a/b gives /a/b/Folio.xml where the separator is '/'.
            transformFile = _fileUtils.createFile(root.getAbsolutePath() + File.separatorChar + "Folio.xml");
            InputStream is = _streamFactory.createFileInputStream(transformFile);
            ArticleDescriptor descriptor = _folioXmlReader.readArticleFolioXml(is, root, _isRightBinding);

            // _key is inherited from Operation and is passed to the article along with the
            // descriptor.
            _article.updateWith(_key, descriptor);
        }catch (FileNotFoundException e) {
            DpsLog.e(DpsLogCategory.FOLIO_PROCESSING, e, "Article manifest was not found %s", new Object[]{null});
            throw e;
        }catch (FolioReaderException e){
            DpsLog.e(DpsLogCategory.FOLIO_PROCESSING, e, "Exception thrown while reading folio.");
            throw e;
        }

    }

}
