package jp.co.sylalio.bepal.android.debug.log;

/**
 * The list of available log categories.
 */
public enum DpsLogCategory {
    ACTIVITY("ACTIVITY"),
    ANALYTICS("ANALYTICS"),
    AUDIO("AUDIO"),
    AUTHENTICATION("AUTHENTICATION"),
    AUTH_VIEW("AUTH VIEW"),
    BACKGROUND_SERVICE("BACKGROUND SERVICE"),
    /**
     * BITMAP_POOLING, PREVIEW_IMAGES, RENDERER and PERFORMANCE start disabled. Nothing in this
     * enum changes _isEnabled after construction, so they stay off.
     */
    BITMAP_POOLING("BITMAP POOLING", false),
    CONFIG("CONFIG"),
    CONTENT_LIFECYCLE("CONTENT LIFECYCLE"),
    DATABASE("DATABASE"),
    DISTRIBUTION("DISTRIBUTION"),
    DOWNLOAD("DOWNLOAD"),
    ENTITLEMENT("ENTITLEMENT"),
    /**
     * At 23 characters this is exactly the longest tag kept whole; anything longer is cut to its
     * first 23.
     */
    EXTERNAL_INTENT_HANDLER("EXTERNAL INTENT HANDLER"),
    FOLIO_ARCHIVE("FOLIO ARCHIVE"),
    FOLIO_CACHE_STRATEGY("FOLIO CACHE STRATEGY"),
    FOLIO_CONTROLLER("FOLIO CONTROLLER"),
    FOLIO_PROCESSING("FOLIO PROCESSING"),
    FOLIO_VIEW("FOLIO VIEW"),
    FOLIO_VIEWMODEL("FOLIO VIEWMODEL"),
    GESTURE("GESTURE"),
    PURCHASING("PURCHASING"),
    HYPERLINKS("HYPERLINKS"),
    INSTANTVIEWING("INSTANT VIEWING"),
    IMAGE_VIEW_LOADING("IMAGE VIEW LOADING"),
    JS_BRIDGE("JS BRIDGE"),
    LIBRARY_UPDATE("LIBRARY_UPDATE"),
    LIBRARY_VIEW("LIBRARY VIEW"),
    LOG_TEST("LOG TEST"),
    MEMORY("MEMORY"),
    MODEL("MODEL"),
    MSO("MSO"),
    NETWORK("NETWORK"),
    OPERATIONS("OPERATIONS"),
    OVERLAYS("OVERLAYS"),
    PDF("PDF"),
    PREVIEW_IMAGES("PREVIEW IMAGES", false),
    REMOTE_IMAGE_SERVICE("REMOTE IMAGE SERVICE"),
    RENDERER("RENDERER", false),
    SDK("SDK"),
    SETTINGS("SETTINGS"),
    TOC("TOC"),
    TEMPORARY("TEMPORARY"),
    PERFORMANCE("PERFORMANCE", false),
    UTILS("UTILS"),
    VIDEO("VIDEO"),
    WEBVIEW("WEBVIEW"),
    LOGGING("LOGGING"),
    HTML("HTML")
    ;

    /** Is the category enabled? */
    private boolean _isEnabled = true;

    /** The tag that will be placed in the log statements. */
    private final String _tag;

    /**
     * Constructor
     *
     * @param tag The tag to apply to this particular category.
     */
    DpsLogCategory(String tag) {
        // A null tag becomes "INVALIDTAG" instead of failing on length() below.
        tag = tag == null ? "INVALIDTAG" : tag;
        // Log tags are cut to at most 23 characters
        _tag = tag.length() > 23 ? tag.substring(0, 23) : tag;
    }

    /**
     * Constructor
     *
     * @param tag The tag to apply to this particular category.
     * @param isEnabled Is the category enabled at startup?
     */
    DpsLogCategory(String tag, boolean isEnabled) {
        // The field initializer sets _isEnabled to true while this(tag) runs, so the assignment
        // below must come after it to take effect.
        this(tag);
        _isEnabled = isEnabled;
    }

    /**
     * Is the particular category enabled?
     *
     * @return True if enabled, otherwise false.
     */
    public boolean isEnabled() {
        return _isEnabled;
    }

    /**
     * Returns the tag to apply to a logging statement in this category.
     *
     * @return The tag for this category.
     */
    public String getTag() {
        return _tag;
    }
};
