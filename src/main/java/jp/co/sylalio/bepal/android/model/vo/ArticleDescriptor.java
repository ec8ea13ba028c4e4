package jp.co.sylalio.bepal.android.model.vo;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import jp.co.sylalio.bepal.android.foliomodel.LayoutType;
import jp.co.sylalio.bepal.android.foliomodel.SupportedOrientations;
import jp.co.sylalio.bepal.android.foliomodel.TargetDimension;
import jp.co.sylalio.bepal.android.foliomodel.Tile;
import jp.co.sylalio.bepal.android.utils.Version;

/**
 * This class is a data transfer object representation of an article element in a manifest.
 * It has separate portraitPages and landscapePages fields, one for each orientation.
 * It also has a field for the root of the article in the file system and a field for mutable
 * metadata.
 */
public class ArticleDescriptor implements Serializable {
    /**
     * Every field starts as null, including index, which has no initializer. Null means the value
     * was never set, and unboxing a Boolean or Integer field without a null check throws
     * NullPointerException.
     */
    public String id = null;
    public String serverId = null;
    public Integer serverVersion = null;
    public Integer index;
    public Long downloadSize = null;
    public Long uncompressedSize = null;
    public String md5 = null;
    public String section = null;
    public DownloadPriority downloadPriority = null;
    public Integer portraitPages = null;
    public Integer landscapePages = null;
    public List<Tile> portraitTiles = null;
    public List<Tile> landscapeTiles = null;
    public LayoutType portraitLayoutPolicy = null;
    public SupportedOrientations orientations = null;
    public Boolean isPortraitSmoothscrolling = null;

    public LayoutType landscapeLayoutPolicy = null;
    public Boolean isLandscapeSmoothscrolling = null;
    public String title = null;
    public String description = null;
    public String author = null;
    public String kicker = null;
    public Boolean hasPhoto = null;
    public Boolean hasVideo = null;
    public Boolean hasAudio = null;
    public Boolean hasSlideshow = null;

    public Boolean isAdvertisement = null;
    public Boolean hideFromToc = null;

    public TargetDimension targetDimensions = null;
    public Version formatVersion = null;
    public Version targetViewerVersion = null;
    public String portraitThumbnail = null;
    public String landscapeThumbnail = null;
    public String tocThumbnail = null;
    public Date lastUpdated = null;
    public Boolean alwaysDisplayOverlays = null;
    public Boolean enableZooming = null;
    /**
     * ArrayList and HashMap are both Serializable, so these fields survive Java serialization of
     * the descriptor when their elements do.
     */
    public ArrayList<String> tags = null;

    public ArrayList<String> intents = null;

    public HashMap<String, String> otherMetadata = null;

    /**
     * File serializes only its path; the files under the article root are not carried along.
     */
    public File root = null;

    public Boolean isTrustedContent = null;
}
