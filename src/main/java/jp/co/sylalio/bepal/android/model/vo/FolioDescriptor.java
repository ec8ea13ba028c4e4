/*
 * Holds one folio's data as public fields, with lists of its article and section descriptors, and
 * callers read and write the fields directly. Boxed fields start as null, so an unset value can be
 * told apart from false or zero.
 */
package jp.co.sylalio.bepal.android.model.vo;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.co.sylalio.bepal.android.foliomodel.SupportedOrientations;
import jp.co.sylalio.bepal.android.foliomodel.TargetDimension;
import jp.co.sylalio.bepal.android.model.DistributionState;
import jp.co.sylalio.bepal.android.utils.Version;

/**
 * This class represents a folio in a manifest, along with its article and section descriptors.
 */
public class FolioDescriptor implements Serializable {
    /**
     * This is a plain boolean, so unlike the boxed fields it is never null and defaults to false.
     */
    public boolean updateOnly = false;
    public String id = null;
    public Version formatVersion = null;
    public Version targetViewerVersion = null;
    public SupportedOrientations orientation = null;
    public Boolean isRightBinding = null;
    public TargetDimension targetDimensions = null;
    public Date date = null;
    public Date lastUpdated = null;
    public File root = null;

    /**
     * Both descriptor lists start empty rather than null, so callers can add to them or loop over
     * them without a null check.
     */
    public List<ArticleDescriptor> articleDescriptors = new ArrayList<ArticleDescriptor>();
    public List<SectionDescriptor> sectionDescriptors = new ArrayList<SectionDescriptor>();

    public String magazineTitle = null;
    public String folioNumber = null;
    public String description = null;
    public String storeDescription = null;
    public String issueTitle = null;
    public String subpath = null;
    public String filter = null;
    public Date coverDate = null;
    public String productId = null;
    public Boolean isFree = null;
    public Integer serverVersion = null;
    public Boolean hasSections = null;

    public DistributionState distributionState = null;

    public Integer landscapePreviewVersion = null;
    public Integer portraitPreviewVersion = null;

    public String issueId = null;
    public String price = null;
    public String priceAmountMicros = null;
    public String priceCurrencyCode = null;
    public String entitlementType = null;
    public String subscriberId = null;

    public String subscriberType = null;

    /**
     * This field has no initializer, but as a Long it still starts as null like the others.
     */
    public Long downloadSize;
}
